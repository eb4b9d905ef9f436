/*
 * Builds a PortraitViewModel whenever get() is called: the stored provider is asked for a
 * PortraitRepository, which is passed to newInstance, so every call returns a new view model.
 */
package com.fenroza.feature.portrait;

import com.fenroza.core.data.PortraitRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PortraitViewModel_Factory implements Factory<PortraitViewModel> {
  private final Provider<PortraitRepository> repositoryProvider;

  private PortraitViewModel_Factory(Provider<PortraitRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PortraitViewModel get() {
    // The repository is fetched on every call, so whether instances share one repository depends
    // on the provider passed to create().
    return newInstance(repositoryProvider.get());
  }

  public static PortraitViewModel_Factory create(
      Provider<PortraitRepository> repositoryProvider) {
    return new PortraitViewModel_Factory(repositoryProvider);
  }

  public static PortraitViewModel newInstance(PortraitRepository repository) {
    return new PortraitViewModel(repository);
  }
}
