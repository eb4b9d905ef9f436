/*
 * Holds the fully qualified PortraitViewModel class name used as the BindsModule map key.
 */
package com.fenroza.feature.portrait;

public final class PortraitViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static PortraitViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fenroza.feature.portrait.PortraitViewModel";
}
