/*
 * Creates HomeViewModel instances from a HomeRepository provider and a SessionRepository provider.
 * create() keeps both providers, and get() resolves each one per call before newInstance invokes
 * the constructor.
 */
package com.fenroza.feature.home;

import com.fenroza.core.data.HomeRepository;
import com.fenroza.core.data.SessionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<HomeRepository> homeProvider;

  private final Provider<SessionRepository> sessionProvider;

  private HomeViewModel_Factory(Provider<HomeRepository> homeProvider,
      Provider<SessionRepository> sessionProvider) {
    this.homeProvider = homeProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public HomeViewModel get() {
    // This factory has no cache, so each call constructs a new view model. The home repository
    // comes first and the session repository second, as the constructor expects.
    return newInstance(homeProvider.get(), sessionProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<HomeRepository> homeProvider,
      Provider<SessionRepository> sessionProvider) {
    return new HomeViewModel_Factory(homeProvider, sessionProvider);
  }

  /**
   * This static route builds the view model directly from repositories the caller already has.
   */
  public static HomeViewModel newInstance(HomeRepository homeRepository,
      SessionRepository sessionRepository) {
    return new HomeViewModel(homeRepository, sessionRepository);
  }
}
