/*
 * Stores the class-name string that keys the BindsModule entry, and a typed field that keeps the
 * class referenced.
 */
package com.fenroza.feature.insight;

public final class KnowledgeGraphViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.insight.KnowledgeGraphViewModel";

  static KnowledgeGraphViewModel keepFieldType;
}
