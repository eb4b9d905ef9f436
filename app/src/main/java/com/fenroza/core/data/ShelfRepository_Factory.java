/*
 * Creates ShelfRepository objects for the Dagger graph. get resolves an ApiService from the stored
 * provider each time and passes it to newInstance, so every call yields a new repository.
 */
package com.fenroza.core.data;

import com.fenroza.core.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShelfRepository_Factory implements Factory<ShelfRepository> {
  private final Provider<ApiService> apiProvider;

  private ShelfRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ShelfRepository get() {
    return newInstance(apiProvider.get());
  }

  public static ShelfRepository_Factory create(Provider<ApiService> apiProvider) {
    return new ShelfRepository_Factory(apiProvider);
  }

  /**
   * newInstance skips the provider entirely and just calls the repository constructor.
   */
  public static ShelfRepository newInstance(ApiService api) {
    return new ShelfRepository(api);
  }
}
