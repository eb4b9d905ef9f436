/*
 * Supplies ReportRepository objects through Dagger's Factory interface. An ApiService is taken
 * from the provider on each get and passed to the repository constructor through newInstance.
 */
package com.fenroza.core.data;

import com.fenroza.core.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReportRepository_Factory implements Factory<ReportRepository> {
  private final Provider<ApiService> apiProvider;

  private ReportRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ReportRepository get() {
    return newInstance(apiProvider.get());
  }

  /**
   * Because the constructor is private, this static method is the only way to obtain the factory.
   */
  public static ReportRepository_Factory create(Provider<ApiService> apiProvider) {
    return new ReportRepository_Factory(apiProvider);
  }

  public static ReportRepository newInstance(ApiService api) {
    return new ReportRepository(api);
  }
}
