/*
 * Produces a fresh ReportViewModel each time get() runs. It pulls a ReportRepository from the
 * provider supplied to create() and gives it to newInstance, which calls the constructor.
 */
package com.fenroza.feature.report;

import com.fenroza.core.data.ReportRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReportViewModel_Factory implements Factory<ReportViewModel> {
  private final Provider<ReportRepository> repositoryProvider;

  private ReportViewModel_Factory(Provider<ReportRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ReportViewModel get() {
    // A new view model is built on each call, because this factory caches nothing.
    return newInstance(repositoryProvider.get());
  }

  public static ReportViewModel_Factory create(Provider<ReportRepository> repositoryProvider) {
    return new ReportViewModel_Factory(repositoryProvider);
  }

  public static ReportViewModel newInstance(ReportRepository repository) {
    return new ReportViewModel(repository);
  }
}
