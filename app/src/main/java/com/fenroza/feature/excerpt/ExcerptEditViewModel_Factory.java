/*
 * Builds ExcerptEditViewModel instances for the dependency graph. create() stores the two
 * repository providers. Each get() pulls an ExcerptRepository and a ShelfRepository from them and
 * passes both to newInstance, which calls the constructor directly.
 */
package com.fenroza.feature.excerpt;

import com.fenroza.core.data.ExcerptRepository;
import com.fenroza.core.data.ShelfRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ExcerptEditViewModel_Factory implements Factory<ExcerptEditViewModel> {
  private final Provider<ExcerptRepository> excerptRepositoryProvider;

  private final Provider<ShelfRepository> shelfRepositoryProvider;

  private ExcerptEditViewModel_Factory(Provider<ExcerptRepository> excerptRepositoryProvider,
      Provider<ShelfRepository> shelfRepositoryProvider) {
    this.excerptRepositoryProvider = excerptRepositoryProvider;
    this.shelfRepositoryProvider = shelfRepositoryProvider;
  }

  @Override
  public ExcerptEditViewModel get() {
    // Nothing is cached here, so every get() call yields a new view model. The excerpt repository
    // is fetched before the shelf repository, which matches the constructor's parameter order.
    return newInstance(excerptRepositoryProvider.get(), shelfRepositoryProvider.get());
  }

  public static ExcerptEditViewModel_Factory create(
      Provider<ExcerptRepository> excerptRepositoryProvider,
      Provider<ShelfRepository> shelfRepositoryProvider) {
    return new ExcerptEditViewModel_Factory(excerptRepositoryProvider, shelfRepositoryProvider);
  }

  /**
   * This static path skips the providers, so callers that already hold both repositories can build
   * the view model directly.
   */
  public static ExcerptEditViewModel newInstance(ExcerptRepository excerptRepository,
      ShelfRepository shelfRepository) {
    return new ExcerptEditViewModel(excerptRepository, shelfRepository);
  }
}
