/*
 * Makes a ProfileViewModel on each get() call by taking a SessionRepository from the stored
 * provider and passing it to newInstance. Callers obtain the factory through create(), because the
 * constructor is private.
 */
package com.fenroza.feature.profile;

import com.fenroza.core.data.SessionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<SessionRepository> sessionProvider;

  private ProfileViewModel_Factory(Provider<SessionRepository> sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public ProfileViewModel get() {
    return newInstance(sessionProvider.get());
  }

  /**
   * create() wraps the provider without calling it, so no SessionRepository is resolved until
   * get() runs.
   */
  public static ProfileViewModel_Factory create(Provider<SessionRepository> sessionProvider) {
    return new ProfileViewModel_Factory(sessionProvider);
  }

  public static ProfileViewModel newInstance(SessionRepository session) {
    return new ProfileViewModel(session);
  }
}
