/*
 * Builds ShelfViewModel instances for Dagger: create wraps a ShelfRepository provider, and each
 * get asks it for a repository and passes it to newInstance, which calls the constructor.
 */
package com.fenroza.feature.shelf;

import com.fenroza.core.data.ShelfRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShelfViewModel_Factory implements Factory<ShelfViewModel> {
  private final Provider<ShelfRepository> repositoryProvider;

  private ShelfViewModel_Factory(Provider<ShelfRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ShelfViewModel get() {
    // The provider is queried on every call; this factory caches nothing.
    return newInstance(repositoryProvider.get());
  }

  public static ShelfViewModel_Factory create(Provider<ShelfRepository> repositoryProvider) {
    return new ShelfViewModel_Factory(repositoryProvider);
  }

  public static ShelfViewModel newInstance(ShelfRepository repository) {
    return new ShelfViewModel(repository);
  }
}
