/*
 * Builds ChatStreamClient from three dependencies: an OkHttpClient, a TokenStore and a
 * kotlinx.serialization Json instance. The constructor only keeps the providers. get resolves all
 * three in constructor order and hands them to newInstance, which creates a new client on each
 * call.
 */
package com.fenroza.core.network;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

public final class ChatStreamClient_Factory implements Factory<ChatStreamClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<Json> jsonProvider;

  private ChatStreamClient_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<Json> jsonProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public ChatStreamClient get() {
    // Arguments are evaluated left to right, so the OkHttpClient is resolved first. If any
    // provider throws, the client is not constructed.
    return newInstance(okHttpClientProvider.get(), tokenStoreProvider.get(), jsonProvider.get());
  }

  public static ChatStreamClient_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<Json> jsonProvider) {
    return new ChatStreamClient_Factory(okHttpClientProvider, tokenStoreProvider, jsonProvider);
  }

  /**
   * newInstance accepts resolved values directly, letting callers that already hold them build a
   * client without providers.
   */
  public static ChatStreamClient newInstance(OkHttpClient okHttpClient, TokenStore tokenStore,
      Json json) {
    return new ChatStreamClient(okHttpClient, tokenStore, json);
  }
}
