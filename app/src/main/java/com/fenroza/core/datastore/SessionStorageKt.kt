/*
 * Declares the one preferences DataStore file that SessionStorage reads and edits through this
 * Context extension.
 */
@file:JvmName("SessionStorageKt")

package com.fenroza.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "fenroza_session")
