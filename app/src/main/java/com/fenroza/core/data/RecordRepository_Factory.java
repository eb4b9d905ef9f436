/*
 * Builds RecordRepository on request. Every get call resolves an ApiService through the provider
 * and hands it to newInstance, which returns a new repository each time.
 */
package com.fenroza.core.data;

import com.fenroza.core.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RecordRepository_Factory implements Factory<RecordRepository> {
  private final Provider<ApiService> apiProvider;

  private RecordRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public RecordRepository get() {
    return newInstance(apiProvider.get());
  }

  public static RecordRepository_Factory create(Provider<ApiService> apiProvider) {
    return new RecordRepository_Factory(apiProvider);
  }

  /**
   * newInstance works without the provider, for callers that already hold an ApiService.
   */
  public static RecordRepository newInstance(ApiService api) {
    return new RecordRepository(api);
  }
}
