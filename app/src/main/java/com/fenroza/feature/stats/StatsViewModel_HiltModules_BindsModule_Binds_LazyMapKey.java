/*
 * Records as text the StatsViewModel class name that keys BindsModule's lazy map entry.
 */
package com.fenroza.feature.stats;

public final class StatsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.stats.StatsViewModel";

  static StatsViewModel keepFieldType;
}
