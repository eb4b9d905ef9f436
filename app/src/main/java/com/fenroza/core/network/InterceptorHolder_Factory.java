/*
 * Produces InterceptorHolder objects for Dagger, each wrapping an AuthInterceptor. get takes the
 * interceptor from its provider on every call and hands it to newInstance.
 */
package com.fenroza.core.network;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InterceptorHolder_Factory implements Factory<InterceptorHolder> {
  private final Provider<AuthInterceptor> authInterceptorProvider;

  private InterceptorHolder_Factory(Provider<AuthInterceptor> authInterceptorProvider) {
    this.authInterceptorProvider = authInterceptorProvider;
  }

  @Override
  public InterceptorHolder get() {
    return newInstance(authInterceptorProvider.get());
  }

  public static InterceptorHolder_Factory create(Provider<AuthInterceptor> authInterceptorProvider) {
    return new InterceptorHolder_Factory(authInterceptorProvider);
  }

  /**
   * The given AuthInterceptor is passed unchanged to the InterceptorHolder constructor.
   */
  public static InterceptorHolder newInstance(AuthInterceptor authInterceptor) {
    return new InterceptorHolder(authInterceptor);
  }
}
