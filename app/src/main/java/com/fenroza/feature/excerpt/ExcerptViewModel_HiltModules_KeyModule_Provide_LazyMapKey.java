/*
 * Provides the class-name key string for the KeyModule flag entry, equal to the BindsModule key.
 */
package com.fenroza.feature.excerpt;

public final class ExcerptViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.excerpt.ExcerptViewModel";

  static ExcerptViewModel keepFieldType;
}
