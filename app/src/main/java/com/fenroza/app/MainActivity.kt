/*
 * Hosts the app's Compose UI. The activity sets RootScreen as its content, and RootScreen watches
 * MainViewModel's session state. It shows a centered spinner until the session is restored, then
 * mounts FenroZaNavHost with the restored login flag.
 */
package com.fenroza.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenroza.core.designsystem.FenroZaTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(FragmentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FenroZaTheme {
                RootScreen()
            }
        }
    }
}

/**
 * 会话恢复期间显示加载指示，恢复完成后挂载导航。
 */
@Composable
private fun RootScreen(vm: MainViewModel = hiltViewModel()) {
    val state by vm.sessionState.collectAsStateWithLifecycle()
    // Binding the state to s lets the Ready branch read isLoggedIn through a smart cast. The when
    // covers every sealed state, so any new SessionState must get a branch here.
    when (val s = state) {
        MainViewModel.SessionState.Loading -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }

        is MainViewModel.SessionState.Ready -> FenroZaNavHost(isLoggedIn = s.isLoggedIn)
    }
}
