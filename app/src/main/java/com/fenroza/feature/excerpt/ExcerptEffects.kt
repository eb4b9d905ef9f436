/*
 * Starts two concurrent collectors in the caller's scope: one copies view-model toast messages
 * into the shared toast state, the other routes each navigation request to the edit or chat
 * callback by kind.
 */
package com.fenroza.feature.excerpt

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 摘录页一次性副作用通道：订阅 [ExcerptViewModel.toasts] 推 Toast、订阅 [ExcerptViewModel.navs]
 * 驱动编辑 / 对话跳转。
 */
fun CoroutineScope.excerptEffects(
    viewModel: ExcerptViewModel,
    toastState: MutableState<String?>,
    onEditExcerpt: (excerptId: Long, bookId: Long, bookName: String) -> Unit,
    onChatExcerpt: (excerptId: Long, bookId: Long, bookName: String) -> Unit,
) {
    // Assigning replaces any previous value, so a newer toast overwrites one not yet shown.
    launch { viewModel.toasts.collect { toastState.value = it } }
    launch {
        viewModel.navs.collect { req ->
            when (req.kind) {
                ExcerptNavRequest.NavKind.EDIT ->
                    onEditExcerpt(req.excerptId, req.bookId, req.bookName)
                ExcerptNavRequest.NavKind.CHAT ->
                    onChatExcerpt(req.excerptId, req.bookId, req.bookName)
            }
        }
    }
}
