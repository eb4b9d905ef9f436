/*
 * Makes DataModule's provideTokenRefresher available as a Dagger Factory. Each get call takes a
 * SessionRepository from the provider and returns the TokenRefresher that the module builds from
 * it.
 */
package com.fenroza.core.data;

import com.fenroza.core.network.TokenRefresher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataModule_ProvideTokenRefresherFactory implements Factory<TokenRefresher> {
  private final Provider<SessionRepository> repoProvider;

  private DataModule_ProvideTokenRefresherFactory(Provider<SessionRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public TokenRefresher get() {
    return provideTokenRefresher(repoProvider.get());
  }

  public static DataModule_ProvideTokenRefresherFactory create(
      Provider<SessionRepository> repoProvider) {
    return new DataModule_ProvideTokenRefresherFactory(repoProvider);
  }

  public static TokenRefresher provideTokenRefresher(SessionRepository repo) {
    // checkNotNullFromProvides throws if the module method returns null. A missing TokenRefresher
    // then fails during injection, not later where the refresher is first used.
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideTokenRefresher(repo));
  }
}
