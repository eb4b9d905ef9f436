/*
 * Builds SessionRepository from five collaborators: the API service, the token store, the server
 * configuration, session storage from the datastore package and the interceptor holder. The
 * private constructor only stores the five providers, and none of them is resolved until get. get
 * pulls one value from each provider and hands them to newInstance in constructor order. Each call
 * therefore produces a new repository wired to whatever instances those providers return at that
 * moment.
 */
package com.fenroza.core.data;

import com.fenroza.core.datastore.SessionStorage;
import com.fenroza.core.network.ApiService;
import com.fenroza.core.network.InterceptorHolder;
import com.fenroza.core.network.ServerConfig;
import com.fenroza.core.network.TokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SessionRepository_Factory implements Factory<SessionRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<ServerConfig> serverConfigProvider;

  private final Provider<SessionStorage> storageProvider;

  private final Provider<InterceptorHolder> interceptorHolderProvider;

  private SessionRepository_Factory(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<ServerConfig> serverConfigProvider,
      Provider<SessionStorage> storageProvider,
      Provider<InterceptorHolder> interceptorHolderProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.serverConfigProvider = serverConfigProvider;
    this.storageProvider = storageProvider;
    this.interceptorHolderProvider = interceptorHolderProvider;
  }

  @Override
  public SessionRepository get() {
    // The five providers are resolved left to right, and the constructor runs only after all of
    // them have returned. If any provider throws, no partially built repository is produced.
    return newInstance(apiProvider.get(), tokenStoreProvider.get(), serverConfigProvider.get(), storageProvider.get(), interceptorHolderProvider.get());
  }

  /**
   * create keeps all five providers unresolved, so building the factory triggers no network,
   * storage or interceptor setup.
   */
  public static SessionRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<ServerConfig> serverConfigProvider,
      Provider<SessionStorage> storageProvider,
      Provider<InterceptorHolder> interceptorHolderProvider) {
    return new SessionRepository_Factory(apiProvider, tokenStoreProvider, serverConfigProvider, storageProvider, interceptorHolderProvider);
  }

  /**
   * newInstance takes already-resolved dependencies, so code that holds the instances can build a
   * repository without any providers.
   */
  public static SessionRepository newInstance(ApiService api, TokenStore tokenStore,
      ServerConfig serverConfig, SessionStorage storage, InterceptorHolder interceptorHolder) {
    return new SessionRepository(api, tokenStore, serverConfig, storage, interceptorHolder);
  }
}
