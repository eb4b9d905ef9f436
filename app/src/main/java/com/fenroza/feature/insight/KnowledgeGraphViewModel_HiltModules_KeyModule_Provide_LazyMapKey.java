/*
 * Stores the class-name string that keys the KeyModule flag entry, kept equal to the BindsModule
 * key.
 */
package com.fenroza.feature.insight;

public final class KnowledgeGraphViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.insight.KnowledgeGraphViewModel";

  static KnowledgeGraphViewModel keepFieldType;
}
