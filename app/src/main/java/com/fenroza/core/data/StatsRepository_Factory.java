/*
 * Provides StatsRepository through Dagger's Factory interface. An ApiService is fetched from the
 * provider on every get call and wrapped in a new repository by newInstance.
 */
package com.fenroza.core.data;

import com.fenroza.core.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StatsRepository_Factory implements Factory<StatsRepository> {
  private final Provider<ApiService> apiProvider;

  private StatsRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public StatsRepository get() {
    return newInstance(apiProvider.get());
  }

  /**
   * create is the public entry point. It stores the provider without resolving it.
   */
  public static StatsRepository_Factory create(Provider<ApiService> apiProvider) {
    return new StatsRepository_Factory(apiProvider);
  }

  public static StatsRepository newInstance(ApiService api) {
    return new StatsRepository(api);
  }
}
