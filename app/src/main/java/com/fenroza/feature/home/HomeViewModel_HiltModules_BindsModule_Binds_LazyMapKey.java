/*
 * Carries the class-name string used as the BindsModule map key, plus a typed field that keeps the
 * class referenced.
 */
package com.fenroza.feature.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.home.HomeViewModel";

  static HomeViewModel keepFieldType;
}
