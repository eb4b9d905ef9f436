/*
 * Builds ExcerptViewModel instances from two repository providers. create() captures the
 * providers, get() fetches one ExcerptRepository and one ShelfRepository per call, and newInstance
 * forwards them to the constructor.
 */
package com.fenroza.feature.excerpt;

import com.fenroza.core.data.ExcerptRepository;
import com.fenroza.core.data.ShelfRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ExcerptViewModel_Factory implements Factory<ExcerptViewModel> {
  private final Provider<ExcerptRepository> repositoryProvider;

  private final Provider<ShelfRepository> shelfRepositoryProvider;

  private ExcerptViewModel_Factory(Provider<ExcerptRepository> repositoryProvider,
      Provider<ShelfRepository> shelfRepositoryProvider) {
    this.repositoryProvider = repositoryProvider;
    this.shelfRepositoryProvider = shelfRepositoryProvider;
  }

  @Override
  public ExcerptViewModel get() {
    // A fresh view model comes back on every call, because nothing is stored in this factory. The
    // argument order follows the constructor: repository first, then shelf repository.
    return newInstance(repositoryProvider.get(), shelfRepositoryProvider.get());
  }

  public static ExcerptViewModel_Factory create(Provider<ExcerptRepository> repositoryProvider,
      Provider<ShelfRepository> shelfRepositoryProvider) {
    return new ExcerptViewModel_Factory(repositoryProvider, shelfRepositoryProvider);
  }

  /**
   * Callers holding both repositories can use this static path to construct directly.
   */
  public static ExcerptViewModel newInstance(ExcerptRepository repository,
      ShelfRepository shelfRepository) {
    return new ExcerptViewModel(repository, shelfRepository);
  }
}
