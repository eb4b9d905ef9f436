/*
 * Records as text the ShelfViewModel class name that keys KeyModule's lazy map entry.
 */
package com.fenroza.feature.shelf;

public final class ShelfViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.shelf.ShelfViewModel";

  static ShelfViewModel keepFieldType;
}
