/*
 * Application entry point that enables Hilt injection and installs the Coil image setup once per
 * process.
 */
package com.fenroza.app

import android.app.Application
import com.fenroza.core.ui.CoilSetup
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class FenroZaApp : Hilt_FenroZaApp() {
    override fun onCreate() {
        super.onCreate()
        CoilSetup.install(this)
    }
}
