/*
 * Records the RecordEditViewModel class name used as the BindsModule map key string.
 */
package com.fenroza.feature.record;

public final class RecordEditViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static RecordEditViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fenroza.feature.record.RecordEditViewModel";
}
