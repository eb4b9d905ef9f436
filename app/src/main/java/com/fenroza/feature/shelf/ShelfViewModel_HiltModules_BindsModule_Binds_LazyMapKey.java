/*
 * Records as text the ShelfViewModel class name that keys BindsModule's lazy map entry.
 */
package com.fenroza.feature.shelf;

public final class ShelfViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.fenroza.feature.shelf.ShelfViewModel";

  static ShelfViewModel keepFieldType;
}
