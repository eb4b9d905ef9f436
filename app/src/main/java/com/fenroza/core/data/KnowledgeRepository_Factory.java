/*
 * Supplies KnowledgeRepository to the Dagger graph. Its single dependency, an ApiService, is
 * fetched from the stored provider every time get runs, so each call returns a newly built
 * repository.
 */
package com.fenroza.core.data;

import com.fenroza.core.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class KnowledgeRepository_Factory implements Factory<KnowledgeRepository> {
  private final Provider<ApiService> apiProvider;

  private KnowledgeRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public KnowledgeRepository get() {
    return newInstance(apiProvider.get());
  }

  /**
   * The static create method is the only way to build this factory, because the constructor is
   * private.
   */
  public static KnowledgeRepository_Factory create(Provider<ApiService> apiProvider) {
    return new KnowledgeRepository_Factory(apiProvider);
  }

  public static KnowledgeRepository newInstance(ApiService api) {
    return new KnowledgeRepository(api);
  }
}
