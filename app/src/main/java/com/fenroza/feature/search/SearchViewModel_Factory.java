/*
 * Builds SearchViewModel instances for Dagger: create stores one provider per dependency, and each
 * get pulls a SearchRepository and a ShelfRepository from those providers and hands them to
 * newInstance, which calls the constructor directly.
 */
package com.fenroza.feature.search;

import com.fenroza.core.data.SearchRepository;
import com.fenroza.core.data.ShelfRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  private final Provider<SearchRepository> searchRepositoryProvider;

  private final Provider<ShelfRepository> shelfRepositoryProvider;

  private SearchViewModel_Factory(Provider<SearchRepository> searchRepositoryProvider,
      Provider<ShelfRepository> shelfRepositoryProvider) {
    this.searchRepositoryProvider = searchRepositoryProvider;
    this.shelfRepositoryProvider = shelfRepositoryProvider;
  }

  @Override
  public SearchViewModel get() {
    // Both providers are asked again on every call and nothing is cached here, so whether view
    // models share repositories is decided by the providers.
    return newInstance(searchRepositoryProvider.get(), shelfRepositoryProvider.get());
  }

  public static SearchViewModel_Factory create(
      Provider<SearchRepository> searchRepositoryProvider,
      Provider<ShelfRepository> shelfRepositoryProvider) {
    return new SearchViewModel_Factory(searchRepositoryProvider, shelfRepositoryProvider);
  }

  /**
   * Needs no providers, so a caller that already holds both repositories can build the view model
   * directly.
   */
  public static SearchViewModel newInstance(SearchRepository searchRepository,
      ShelfRepository shelfRepository) {
    return new SearchViewModel(searchRepository, shelfRepository);
  }
}
