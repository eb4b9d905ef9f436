/*
 * Creates RecordEditViewModel instances for Dagger. get() reads a RecordRepository from the
 * provider given to create() and hands it to newInstance, which calls the constructor directly.
 */
package com.fenroza.feature.record;

import com.fenroza.core.data.RecordRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RecordEditViewModel_Factory implements Factory<RecordEditViewModel> {
  private final Provider<RecordRepository> repositoryProvider;

  private RecordEditViewModel_Factory(Provider<RecordRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public RecordEditViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static RecordEditViewModel_Factory create(
      Provider<RecordRepository> repositoryProvider) {
    return new RecordEditViewModel_Factory(repositoryProvider);
  }

  /**
   * newInstance is static, so the view model can also be built from a repository without any
   * provider.
   */
  public static RecordEditViewModel newInstance(RecordRepository repository) {
    return new RecordEditViewModel(repository);
  }
}
