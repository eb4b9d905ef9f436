/*
 * Builds DiscoverViewModel instances for dependency injection from a SessionRepository provider
 * and an ExcerptRepository provider. create stores both providers, and each get resolves them and
 * passes them to newInstance, so every call returns a fresh view model.
 */
package com.fenroza.feature.discover;

import com.fenroza.core.data.ExcerptRepository;
import com.fenroza.core.data.SessionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DiscoverViewModel_Factory implements Factory<DiscoverViewModel> {
  // Resolved on each get, before the excerpt repository.
  private final Provider<SessionRepository> sessionProvider;

  // Resolved on each get, after the session provider.
  private final Provider<ExcerptRepository> excerptRepositoryProvider;

  private DiscoverViewModel_Factory(Provider<SessionRepository> sessionProvider,
      Provider<ExcerptRepository> excerptRepositoryProvider) {
    this.sessionProvider = sessionProvider;
    this.excerptRepositoryProvider = excerptRepositoryProvider;
  }

  @Override
  public DiscoverViewModel get() {
    // Argument order follows DiscoverViewModel's constructor: session first, excerpts second.
    // Swapping them would not compile, because the two types differ.
    return newInstance(sessionProvider.get(), excerptRepositoryProvider.get());
  }

  public static DiscoverViewModel_Factory create(Provider<SessionRepository> sessionProvider,
      Provider<ExcerptRepository> excerptRepositoryProvider) {
    return new DiscoverViewModel_Factory(sessionProvider, excerptRepositoryProvider);
  }

  public static DiscoverViewModel newInstance(SessionRepository session,
      ExcerptRepository excerpts) {
    return new DiscoverViewModel(session, excerpts);
  }
}
