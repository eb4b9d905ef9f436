/*
 * Keeps the ProfileViewModel class name as a string for the KeyModule map key.
 */
package com.fenroza.feature.profile;

public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProfileViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fenroza.feature.profile.ProfileViewModel";
}
