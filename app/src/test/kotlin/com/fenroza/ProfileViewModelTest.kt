/*
 * Checks two input rules of ProfileViewModel with no network and no loading. The view model sits
 * over an ApiService proxy whose every call throws. The main dispatcher is a
 * StandardTestDispatcher that is never advanced, so no queued coroutine runs. The field
 * initialiser must set that dispatcher before building the view model, and end() restores the real
 * one after each test.
 */
package com.fenroza

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenroza.core.data.SessionRepository
import com.fenroza.core.datastore.SessionStorage
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.AuthInterceptor
import com.fenroza.core.network.InterceptorHolder
import com.fenroza.core.network.ServerConfig
import com.fenroza.core.network.TokenStore
import com.fenroza.feature.profile.ProfileViewModel
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** ProfileViewModel's pure rules; its loading coroutine never runs (the main dispatcher is never advanced). */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class ProfileViewModelTest {
    private val vm: ProfileViewModel = run {
        // This must run before the view model is constructed, so that coroutines launched on
        // Dispatchers.Main during construction are queued on this dispatcher instead of running.
        Dispatchers.setMain(StandardTestDispatcher())
        // The dynamic proxy implements every ApiService method by throwing, so any request that
        // did run would fail.
        val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, _, _ ->
            throw IllegalStateException("offline")
        } as ApiService
        val tokens = TokenStore()
        ProfileViewModel(SessionRepository(api, tokens, ServerConfig(), SessionStorage(ApplicationProvider.getApplicationContext()), InterceptorHolder(AuthInterceptor(tokens))))
    }

    @After
    fun end() = Dispatchers.resetMain()

    @Test
    fun serverAddressIsTrimmedGivenHttpsAndStrippedOfTrailingSlashes() {
        assertEquals("https://reader.example.com", vm.normalizedServer("  reader.example.com/ "))
        // An http scheme is kept, and both trailing slashes are stripped.
        assertEquals("http://10.0.2.2:8080", vm.normalizedServer("http://10.0.2.2:8080//"))
        assertEquals("https://a.example/api", vm.normalizedServer("https://a.example/api/"))
        // Blank input stays empty instead of becoming a bare scheme.
        assertEquals("", vm.normalizedServer("   "))
    }

    @Test
    fun yearlyTargetKeepsAtMostFourDigits() {
        // Only the digits 1, 2, 3, 4 and 5 survive, and the fifth one is cut off, which gives
        // 1234.
        vm.onTargetChange("1a2b345")
        assertEquals("1234", vm.uiState.value.targetText)
        // A single character that is not an ASCII digit leaves nothing.
        vm.onTargetChange("本")
        assertEquals("", vm.uiState.value.targetText)
    }
}
