/*
 * Gives the class-name key string for the BindsModule entry, with a typed field that keeps the
 * class referenced.
 */
package com.fenroza.feature.insight;

public final class InsightViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.insight.InsightViewModel";

  static InsightViewModel keepFieldType;
}
