/*
 * Renders a book's detail page from a view model. The public overload collects the state and
 * one-shot effects, and holds a short-lived toast. It passes the state and the view model's action
 * methods to the private overload, which is stateless. Data flows down as BookDetailUiState, and
 * user actions flow back up to view model methods. Opening the reader goes to the caller with the
 * ebook id and an optional page index.
 */
package com.fenroza.feature.detail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenroza.core.model.EbookInfo
import com.fenroza.core.model.ReadStatus
import com.fenroza.core.model.ReadingProgress
import kotlinx.coroutines.delay

@Composable
fun BookDetailScreen(
    bookId: String,
    onBack: () -> Unit,
    onOpenReader: (String, Int?) -> Unit,
    viewModel: BookDetailViewModel = viewModel(key = bookId),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A null value hides the toast, and any other value is the text on display.
    var toast by remember { mutableStateOf<String?>(null) }

    // Keyed on the view model instance, so effects are collected once per instance and collection
    // restarts only if the instance changes.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is BookDetailEffect.ShowToast -> toast = effect.message
                BookDetailEffect.RemovedFromShelf -> onBack()
            }
        }
    }
    // The effect restarts whenever toast changes. A second message that arrives 1 s after the
    // first cancels the old delay and shows for a full 2 s. Resetting to null reruns the effect,
    // which then does nothing.
    LaunchedEffect(toast) { if (toast != null) { delay(2_000); toast = null } }

    // The accent falls back to 150 while the book is still null, for example during loading.
    uniShelfTheme(accent = state.book?.coverHue ?: 150) {
        BookDetailScreen(
            state = state,
            onBack = onBack,
            onToggleDescription = viewModel::toggleDescription,
            onReaderAction = { ebook, progress -> onOpenReader(ebook.id, progress?.pageIndex) },
            onStatusSelected = viewModel::updateStatus,
            onRemove = viewModel::removeFromShelf,
            onPageDraftChange = viewModel::updatePageDraft,
            onSavePage = viewModel::saveCurrentPage,
            onTagsDraftChange = viewModel::updateTagsDraft,
            onSaveTags = viewModel::saveTags,
        )

        AnimatedVisibility(
            visible = toast != null,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 24.dp)
                .statusBarsPadding(),
        ) {
            // During fade-out, toast is already null, so orEmpty keeps the exiting content showing
            // an empty string.
            UniShelfToast(text = toast.orEmpty())
        }
    }
}

@Composable
private fun BookDetailScreen(
    state: BookDetailUiState,
    onBack: () -> Unit,
    onToggleDescription: () -> Unit,
    onReaderAction: (EbookInfo, ReadingProgress?) -> Unit,
    onStatusSelected: (ReadStatus) -> Unit,
    onRemove: () -> Unit,
    onPageDraftChange: (String) -> Unit,
    onSavePage: () -> Unit,
    onTagsDraftChange: (String) -> Unit,
    onSaveTags: () -> Unit,
) {
    // Loading is checked before the book, so the skeleton wins even if an older book is still in
    // the state.
    if (state.isLoading) {
        BookDetailSkeleton()
        return
    }

    val book = state.book
    // Once loading is over, a missing book is treated as a failure and shows the error view.
    if (book == null) {
        BookDetailError()
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(UniShelfTheme.colors.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        DetailTopBar(
            inShelf = state.inShelf,
            isUpdating = state.isUpdating,
            onBack = onBack,
            onRemove = onRemove,
        )
        // Only this inner column scrolls, so the top bar stays fixed above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            BookOverview(book = book, state = state)
            ReaderPrimaryAction(
                ebook = state.ebook,
                label = state.readerActionLabel,
                enabled = !state.isUpdating,
                onClick = { state.ebook?.let { onReaderAction(it, state.progress) } },
            )
            StatusSection(
                status = state.status,
                inShelf = state.inShelf,
                totalMinutes = state.totalMinutes,
                durationText = state.durationText,
                pageDraft = state.pageDraft,
                isSaving = state.isSavingPage,
                enabled = state.isLoggedIn && !state.isUpdating,
                onPageDraftChange = onPageDraftChange,
                onSavePage = onSavePage,
                onStatusSelected = onStatusSelected,
            )
            if (state.inShelf) {
                TagsSection(
                    tagsDraft = state.tagsDraft,
                    isSaving = state.isSavingTags,
                    enabled = state.isLoggedIn && !state.isUpdating,
                    onTagsDraftChange = onTagsDraftChange,
                    onSaveTags = onSaveTags,
                )
            }
            BookDescription(
                description = book.description,
                expanded = state.descExpanded,
                onToggle = onToggleDescription,
            )
            Spacer(Modifier.height(34.dp))
        }
    }
}
