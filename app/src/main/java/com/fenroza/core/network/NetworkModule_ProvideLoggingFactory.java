/*
 * Makes NetworkModule's provideLogging method available as a Dagger Factory. The factory has no
 * dependencies and keeps no state, so create always returns one shared instance.
 */
package com.fenroza.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkModule_ProvideLoggingFactory implements Factory<HttpLoggingInterceptor> {
  @Override
  public HttpLoggingInterceptor get() {
    return provideLogging();
  }

  public static NetworkModule_ProvideLoggingFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HttpLoggingInterceptor provideLogging() {
    // checkNotNullFromProvides makes a null result from the module method fail here with an
    // exception.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideLogging());
  }

  /**
   * The holder class is initialized on the first create call, so the shared factory is built
   * lazily and exactly once by JVM class loading.
   */
  private static final class InstanceHolder {
    static final NetworkModule_ProvideLoggingFactory INSTANCE = new NetworkModule_ProvideLoggingFactory();
  }
}
