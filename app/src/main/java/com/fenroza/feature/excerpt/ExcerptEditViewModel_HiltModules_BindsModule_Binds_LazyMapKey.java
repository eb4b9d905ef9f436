/*
 * Holds the class-name string that keys the BindsModule map entry, and a typed field that keeps
 * the class referenced.
 */
package com.fenroza.feature.excerpt;

public final class ExcerptEditViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.excerpt.ExcerptEditViewModel";

  static ExcerptEditViewModel keepFieldType;
}
