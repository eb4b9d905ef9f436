/*
 * Produces PortraitRepository objects for Dagger. get pulls one ApiService from the provider per
 * call and forwards it to newInstance, which calls the repository constructor directly.
 */
package com.fenroza.core.data;

import com.fenroza.core.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PortraitRepository_Factory implements Factory<PortraitRepository> {
  private final Provider<ApiService> apiProvider;

  private PortraitRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public PortraitRepository get() {
    return newInstance(apiProvider.get());
  }

  /**
   * create stores the provider without calling it, so ApiService is resolved only when a
   * repository is requested.
   */
  public static PortraitRepository_Factory create(Provider<ApiService> apiProvider) {
    return new PortraitRepository_Factory(apiProvider);
  }

  public static PortraitRepository newInstance(ApiService api) {
    return new PortraitRepository(api);
  }
}
