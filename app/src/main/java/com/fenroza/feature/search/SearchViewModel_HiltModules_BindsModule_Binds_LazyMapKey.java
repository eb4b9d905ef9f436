/*
 * Records as text the SearchViewModel class name that keys BindsModule's lazy map entry.
 */
package com.fenroza.feature.search;

public final class SearchViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.search.SearchViewModel";

  static SearchViewModel keepFieldType;
}
