/*
 * Makes NetworkModule's provideOkHttp method available as a Dagger Factory. It keeps four
 * providers: TokenStore, AuthInterceptor, ServerConfig and the HttpLoggingInterceptor. On each get
 * it resolves all four and passes them to the module method. The module builds the OkHttpClient
 * from them, and the result is checked for null before it is returned.
 */
package com.fenroza.core.network;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkModule_ProvideOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<AuthInterceptor> authInterceptorProvider;

  private final Provider<ServerConfig> serverConfigProvider;

  private final Provider<HttpLoggingInterceptor> loggingProvider;

  private NetworkModule_ProvideOkHttpFactory(Provider<TokenStore> tokenStoreProvider,
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<ServerConfig> serverConfigProvider,
      Provider<HttpLoggingInterceptor> loggingProvider) {
    this.tokenStoreProvider = tokenStoreProvider;
    this.authInterceptorProvider = authInterceptorProvider;
    this.serverConfigProvider = serverConfigProvider;
    this.loggingProvider = loggingProvider;
  }

  @Override
  public OkHttpClient get() {
    // All four providers are resolved on every call, left to right. A fresh set of dependencies
    // reaches the module each time the graph asks this factory for a client.
    return provideOkHttp(tokenStoreProvider.get(), authInterceptorProvider.get(), serverConfigProvider.get(), loggingProvider.get());
  }

  public static NetworkModule_ProvideOkHttpFactory create(
      Provider<TokenStore> tokenStoreProvider, Provider<AuthInterceptor> authInterceptorProvider,
      Provider<ServerConfig> serverConfigProvider,
      Provider<HttpLoggingInterceptor> loggingProvider) {
    // create stores the providers unresolved, so no interceptor or configuration is built until a
    // client is requested.
    return new NetworkModule_ProvideOkHttpFactory(tokenStoreProvider, authInterceptorProvider, serverConfigProvider, loggingProvider);
  }

  public static OkHttpClient provideOkHttp(TokenStore tokenStore, AuthInterceptor authInterceptor,
      ServerConfig serverConfig, HttpLoggingInterceptor logging) {
    // If provideOkHttp returns null, checkNotNullFromProvides throws during injection, so callers
    // of get never receive a null client.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttp(tokenStore, authInterceptor, serverConfig, logging));
  }
}
