/*
 * Provides ExcerptRepository through Dagger's Factory interface. An ApiService is pulled from the
 * provider each time get runs, and newInstance wraps it in a new repository.
 */
package com.fenroza.core.data;

import com.fenroza.core.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ExcerptRepository_Factory implements Factory<ExcerptRepository> {
  private final Provider<ApiService> apiProvider;

  private ExcerptRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ExcerptRepository get() {
    return newInstance(apiProvider.get());
  }

  /**
   * The provider is stored unresolved, so creating the factory has no side effects on the
   * ApiService binding.
   */
  public static ExcerptRepository_Factory create(Provider<ApiService> apiProvider) {
    return new ExcerptRepository_Factory(apiProvider);
  }

  public static ExcerptRepository newInstance(ApiService api) {
    return new ExcerptRepository(api);
  }
}
