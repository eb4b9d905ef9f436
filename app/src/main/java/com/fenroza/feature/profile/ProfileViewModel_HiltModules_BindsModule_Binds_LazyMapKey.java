/*
 * Keeps the ProfileViewModel class name as a string for the BindsModule map key.
 */
package com.fenroza.feature.profile;

public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ProfileViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fenroza.feature.profile.ProfileViewModel";
}
