/*
 * Builds EbookRepository objects for the Dagger graph from two dependencies, an ApiService and an
 * Android Context. The constructor only stores the two providers. Nothing is resolved until get.
 */
package com.fenroza.core.data;

import android.content.Context;

import com.fenroza.core.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EbookRepository_Factory implements Factory<EbookRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<Context> contextProvider;

  private EbookRepository_Factory(Provider<ApiService> apiProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public EbookRepository get() {
    // Both providers are queried on every call, left to right in constructor order. Each call
    // therefore yields a new EbookRepository with freshly resolved arguments.
    return newInstance(apiProvider.get(), contextProvider.get());
  }

  public static EbookRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<Context> contextProvider) {
    return new EbookRepository_Factory(apiProvider, contextProvider);
  }

  public static EbookRepository newInstance(ApiService api, Context context) {
    return new EbookRepository(api, context);
  }
}
