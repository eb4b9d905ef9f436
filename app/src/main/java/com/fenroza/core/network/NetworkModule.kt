/*
 * Hilt bindings for the HTTP stack. Every request goes through one OkHttpClient: BaseUrlInterceptor
 * moves it onto ServerConfig.apiBase(), AuthInterceptor adds the Bearer token and replays after a
 * refresh, and the logging interceptor logs last. Retrofit's own base URL is only a placeholder
 * host with path "/", since BaseUrlInterceptor appends the whole request path to apiBase().
 */
package com.fenroza.core.network

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /** BASIC: BODY would buffer streamed replies (chat stream, ebook files) before delivery. */
    @Provides
    fun provideLogging(): HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

    @Provides
    @Singleton
    fun provideOkHttp(
        tokenStore: TokenStore,
        authInterceptor: AuthInterceptor,
        serverConfig: ServerConfig,
        logging: HttpLoggingInterceptor,
    ): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(BaseUrlInterceptor(serverConfig))
        .addInterceptor(authInterceptor)
        .addInterceptor(logging)
        .build()

    @Provides
    @Singleton
    fun provideJson(): Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient, json: Json): Retrofit = Retrofit.Builder()
        .baseUrl(PLACEHOLDER_BASE)
        .client(okHttpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)

    /** 占位主机：真实地址由 BaseUrlInterceptor 按 ServerConfig 改写。 */
    const val PLACEHOLDER_BASE = "https://reader-api.example/"
}
