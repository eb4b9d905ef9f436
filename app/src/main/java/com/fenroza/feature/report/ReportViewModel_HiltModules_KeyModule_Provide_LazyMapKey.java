/*
 * Carries the ReportViewModel class name for the KeyModule map key.
 */
package com.fenroza.feature.report;

public final class ReportViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ReportViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fenroza.feature.report.ReportViewModel";
}
