/*
 * Provides the class-name key string for the BindsModule entry, with a typed field that keeps the
 * class referenced.
 */
package com.fenroza.feature.excerpt;

public final class ExcerptViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.excerpt.ExcerptViewModel";

  static ExcerptViewModel keepFieldType;
}
