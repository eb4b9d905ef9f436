/*
 * Supplies BookDetailRepository objects to the Dagger graph. Each get call resolves an ApiService
 * from the stored provider and passes it to newInstance, so every call builds a new repository.
 */
package com.fenroza.core.data;

import com.fenroza.core.network.ApiService;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BookDetailRepository_Factory implements Factory<BookDetailRepository> {
  private final Provider<ApiService> apiProvider;

  private BookDetailRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public BookDetailRepository get() {
    return newInstance(apiProvider.get());
  }

  /**
   * create only wraps the provider and resolves nothing, so the graph can hold this factory before
   * ApiService is ready.
   */
  public static BookDetailRepository_Factory create(Provider<ApiService> apiProvider) {
    return new BookDetailRepository_Factory(apiProvider);
  }

  public static BookDetailRepository newInstance(ApiService api) {
    return new BookDetailRepository(api);
  }
}
