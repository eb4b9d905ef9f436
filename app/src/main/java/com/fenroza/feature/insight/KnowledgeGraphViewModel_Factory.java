/*
 * Produces KnowledgeGraphViewModel instances from a single KnowledgeRepository provider. create()
 * stores the provider, and get() resolves it on every call before newInstance calls the
 * one-argument constructor.
 */
package com.fenroza.feature.insight;

import com.fenroza.core.data.KnowledgeRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class KnowledgeGraphViewModel_Factory implements Factory<KnowledgeGraphViewModel> {
  private final Provider<KnowledgeRepository> repositoryProvider;

  private KnowledgeGraphViewModel_Factory(Provider<KnowledgeRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public KnowledgeGraphViewModel get() {
    // Nothing is retained between calls, so each get() returns a new view model.
    return newInstance(repositoryProvider.get());
  }

  public static KnowledgeGraphViewModel_Factory create(
      Provider<KnowledgeRepository> repositoryProvider) {
    return new KnowledgeGraphViewModel_Factory(repositoryProvider);
  }

  /**
   * Lets code that already holds a repository construct the view model without a provider.
   */
  public static KnowledgeGraphViewModel newInstance(KnowledgeRepository repository) {
    return new KnowledgeGraphViewModel(repository);
  }
}
