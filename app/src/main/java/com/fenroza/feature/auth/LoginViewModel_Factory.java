/*
 * Builds LoginViewModel instances for dependency injection: create wraps a SessionRepository
 * provider once, and every get asks that provider for a repository and hands it to newInstance, so
 * each get call yields a new view model.
 */
package com.fenroza.feature.auth;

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
public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  // Kept as a provider and not resolved in the constructor, so the repository is fetched at each
  // get.
  private final Provider<SessionRepository> sessionProvider;

  private LoginViewModel_Factory(Provider<SessionRepository> sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public LoginViewModel get() {
    return newInstance(sessionProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<SessionRepository> sessionProvider) {
    return new LoginViewModel_Factory(sessionProvider);
  }

  public static LoginViewModel newInstance(SessionRepository session) {
    return new LoginViewModel(session);
  }
}
