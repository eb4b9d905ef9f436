/*
 * Holds the PortraitViewModel class name that serves as the KeyModule map key.
 */
package com.fenroza.feature.portrait;

public final class PortraitViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PortraitViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fenroza.feature.portrait.PortraitViewModel";
}
