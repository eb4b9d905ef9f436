/*
 * Creates HomeRepository objects on demand for the Dagger graph. get resolves an ApiService from
 * the provider on each call, and newInstance passes it to the repository constructor.
 */
package com.fenroza.core.data;

import com.fenroza.core.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeRepository_Factory implements Factory<HomeRepository> {
  private final Provider<ApiService> apiProvider;

  private HomeRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public HomeRepository get() {
    return newInstance(apiProvider.get());
  }

  public static HomeRepository_Factory create(Provider<ApiService> apiProvider) {
    return new HomeRepository_Factory(apiProvider);
  }

  /**
   * newInstance takes an already-resolved ApiService, so a caller holding one can build the
   * repository without a provider.
   */
  public static HomeRepository newInstance(ApiService api) {
    return new HomeRepository(api);
  }
}
