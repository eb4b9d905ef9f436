/*
 * Gives the class-name key string for the KeyModule flag entry, matching the BindsModule key.
 */
package com.fenroza.feature.insight;

public final class InsightViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.insight.InsightViewModel";

  static InsightViewModel keepFieldType;
}
