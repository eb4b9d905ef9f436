/*
 * Stores the ReaderViewModel class name that keys the KeyModule map entry.
 */
package com.fenroza.feature.reader;

public final class ReaderViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ReaderViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fenroza.feature.reader.ReaderViewModel";
}
