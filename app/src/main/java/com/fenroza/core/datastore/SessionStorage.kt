/*
 * Keeps session tokens and the server root in the preferences DataStore; each save or clear is a
 * single edit, and read returns a one-off snapshot.
 */
package com.fenroza.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class SessionStorage @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    suspend fun read(): SessionSnapshot {
        // first() takes the values stored now and stops collecting, so later changes are not
        // followed.
        val p = context.sessionDataStore.data.first()
        return SessionSnapshot(
            p[KEY_ACCESS],
            p[KEY_REFRESH],
            p[KEY_SERVER] ?: "https://reader-api.example",
        )
    }

    suspend fun saveTokens(access: String, refresh: String) {
        context.sessionDataStore.edit { prefs ->
            prefs[KEY_ACCESS] = access
            // Both tokens are written in one edit, so they change together.
            prefs[KEY_REFRESH] = refresh
        }
    }

    suspend fun saveServer(base: String) {
        context.sessionDataStore.edit { it[KEY_SERVER] = base }
    }

    suspend fun clearTokens() {
        context.sessionDataStore.edit { prefs ->
            prefs.remove(KEY_ACCESS)
            // The server root is kept; only the tokens are removed.
            prefs.remove(KEY_REFRESH)
        }
    }

    private companion object {
        val KEY_ACCESS = stringPreferencesKey("access_token")
        val KEY_REFRESH = stringPreferencesKey("refresh_token")
        val KEY_SERVER = stringPreferencesKey("server_base")
    }
}
