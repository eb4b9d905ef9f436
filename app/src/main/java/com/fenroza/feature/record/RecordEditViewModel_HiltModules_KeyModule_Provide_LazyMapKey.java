/*
 * Records the RecordEditViewModel class name used as the KeyModule map key string.
 */
package com.fenroza.feature.record;

public final class RecordEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static RecordEditViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fenroza.feature.record.RecordEditViewModel";
}
