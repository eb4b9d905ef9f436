/*
 * Binds the excerpt view model to the stateless ExcerptContent. UI state flows down from uiState,
 * and user actions go back up as view-model method references. One-off events are collected only
 * while the screen is started, and become either a local toast string or the caller's navigation
 * callbacks. The toast text lives only in this composable and clears itself after a delay.
 */
package com.fenroza.feature.excerpt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

@Composable
fun ExcerptScreen(
    isDemoMode: Boolean,
    onGoLogin: () -> Unit,
    onEditExcerpt: (excerptId: Long, pageId: Long?, documentTitle: String) -> Unit,
    onChatExcerpt: (excerptId: Long, pageId: Long?, documentTitle: String) -> Unit,
    onNewExcerpt: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ExcerptViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var toastText by remember { mutableStateOf("") }

    // Because the key is Unit, refreshOnEnter runs once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshOnEnter()
    }
    LaunchedEffect(viewModel) {
        // repeatOnLifecycle cancels collection when the screen stops and restarts it on return to
        // STARTED, so no event is acted on while hidden.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // OpenRead is deliberately a no-op here, while Edit and Chat pass their ids and title
            // unchanged to the caller.
            viewModel.events.collect { event ->
                when (event) {
                    is ExcerptEvent.Toast -> toastText = event.message
                    is ExcerptEvent.OpenRead -> {}
                    is ExcerptEvent.Edit -> onEditExcerpt(event.excerptId, event.pageId, event.documentTitle)
                    is ExcerptEvent.Chat -> onChatExcerpt(event.excerptId, event.pageId, event.documentTitle)
                }
            }
        }
    }
    // Clears the toast text two seconds after it is shown.
    LaunchedEffect(toastText) {
        // A new message within two seconds changes the key, which cancels the pending delay and
        // starts a fresh one. Resetting to empty re-runs the effect but skips the wait.
        if (toastText.isNotBlank()) {
            delay(2_000)
            toastText = ""
        }
    }

    ExcerptContent(
        state = state,
        toastText = toastText,
        isDemoMode = isDemoMode,
        modifier = modifier,
        onKeywordChange = viewModel::onKeywordDraftChange,
        onSubmitSearch = viewModel::submitSearch,
        onSearchKindChange = viewModel::onKindChange,
        onViewModeChange = viewModel::onViewModeChange,
        onLoadMore = viewModel::loadMore,
        onToggleCardExpand = viewModel::toggleCardExpanded,
        onToggleGroup = viewModel::toggleGroup,
        onOpenDetail = viewModel::openDetail,
        onDismissDetail = viewModel::closeDetail,
        onEditExcerpt = viewModel::requestEdit,
        onChatExcerpt = viewModel::requestChat,
        onDeleteExcerpt = viewModel::delete,
        onCreateExcerpt = onNewExcerpt,
        onGoLogin = onGoLogin,
        onShareExcerpt = viewModel::shareExcerpt,
    )
}
