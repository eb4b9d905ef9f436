/*
 * Holds the class-name string that keys the KeyModule flag entry, matching the BindsModule key so
 * both maps share it.
 */
package com.fenroza.feature.excerpt;

public final class ExcerptEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.excerpt.ExcerptEditViewModel";

  static ExcerptEditViewModel keepFieldType;
}
