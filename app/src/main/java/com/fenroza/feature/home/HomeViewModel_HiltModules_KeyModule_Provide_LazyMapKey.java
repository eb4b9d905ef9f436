/*
 * Carries the class-name string used as the KeyModule map key, identical to the BindsModule key.
 */
package com.fenroza.feature.home;

public final class HomeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.home.HomeViewModel";

  static HomeViewModel keepFieldType;
}
