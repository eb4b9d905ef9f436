/*
 * Binds TokenRefresher to the injected SessionRepository, so any code that asks for a refresher
 * gets that same repository object.
 */
package com.fenroza.core.data

import com.fenroza.core.network.TokenRefresher
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** 把 SessionRepository 作为 TokenRefresher 提供给依赖图。 */
@Module
@InstallIn(SingletonComponent::class)
object DataModule {
    @Provides
    fun provideTokenRefresher(repo: SessionRepository): TokenRefresher = repo
}
