/*
 * Carries the ReportViewModel class name for the BindsModule map key.
 */
package com.fenroza.feature.report;

public final class ReportViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ReportViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fenroza.feature.report.ReportViewModel";
}
