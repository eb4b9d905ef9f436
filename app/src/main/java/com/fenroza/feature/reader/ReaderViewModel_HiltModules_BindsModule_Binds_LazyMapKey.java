/*
 * Stores the ReaderViewModel class name that keys the BindsModule map entry.
 */
package com.fenroza.feature.reader;

public final class ReaderViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ReaderViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fenroza.feature.reader.ReaderViewModel";
}
