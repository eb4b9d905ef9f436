/*
 * Lists past conversations with type and day-range filters. A row opens its conversation through
 * onOpenChat or deletes it; the header starts a new chat. Toasts come from the view model's
 * effects.
 */
package com.fenroza.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.BackTitleBar
import com.fenroza.core.designsystem.EmptyState
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.ToastOverlay
import com.fenroza.core.model.Conversation
import kotlinx.coroutines.delay

@Composable
fun ChatHistoryScreen(
    onBack: () -> Unit,
    onNewChat: () -> Unit,
    onOpenChat: (conversationId: Long, bookId: Long, excerptId: Long, bookName: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ChatHistoryViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val toast = remember { mutableStateOf<String?>(null) }
    val colors = MoTheme.colors

    LaunchedEffect(viewModel) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { collectToastEffects(viewModel, toast) }
    }
    LaunchedEffect(toast.value) {
        if (!toast.value.isNullOrBlank()) { delay(2000); toast.value = null }
    }

    Box(modifier = modifier.fillMaxSize().background(colors.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            BackTitleBar("对话记录", onBack, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                HistoryChip("刷新", false) { viewModel.reload() }
                HistoryChip("新对话", true, onNewChat)
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                ChatTypeFilter.entries.forEach { f ->
                    HistoryChip(f.label, state.typeFilter == f) { viewModel.onTypeFilterChange(f) }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                DaysFilter.entries.forEach { f ->
                    HistoryChip(f.label, state.daysFilter == f) { viewModel.onDaysFilterChange(f) }
                }
            }

            val items = state.items
            when {
                state.isLoading && items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = colors.primary, strokeWidth = 2.dp)
                }
                items.isEmpty() -> EmptyState("还没有对话记录", "和墨墨聊聊你正在读的书吧")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(
                        count = items.size,
                        key = IndexedKey({ (it as Conversation).id }, items),
                        contentType = IndexedContentType(DefaultItemKey, items),
                    ) { index -> ChatHistoryItem(items, index, onOpenChat, viewModel) }
                }
            }
        }

        ToastOverlay(toast.value, Modifier.align(Alignment.BottomCenter).padding(bottom = 60.dp))
    }
}

@Composable
private fun HistoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = MoTheme.colors
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) colors.primary else colors.bgCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (selected) Color.White else colors.textSub,
        fontSize = 12.sp,
    )
}

/**
 * One conversation: title, type, last update and message count, with a delete action.
 */
@Composable
internal fun HistoryRow(conversation: Conversation, onOpen: () -> Unit, onDelete: () -> Unit) {
    val colors = MoTheme.colors
    val typeLabel = ChatTypeFilter.entries.firstOrNull { it.key == conversation.chatType }?.label ?: ChatTypeFilter.GLOBAL.label
    val time = (conversation.updateTime ?: conversation.createTime)?.take(16)?.replace('T', ' ').orEmpty()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(colors.bgCard)
            .clickable(onClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                conversation.title.ifBlank { "新对话" },
                color = colors.textMain,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                listOf(typeLabel, time, "${conversation.messageCount ?: 0} 条消息").filter { it.isNotBlank() }.joinToString(" · "),
                color = colors.textLight,
                fontSize = 11.sp,
            )
        }
        Text(
            "删除",
            modifier = Modifier.clickable(onClick = onDelete).padding(4.dp),
            color = colors.danger,
            fontSize = 12.sp,
        )
    }
}

/**
 * Conversations carry no book name; a book or excerpt chat's title names it in 《》, else "".
 */
internal fun Conversation.bookNameOf(): String =
    Regex("《(.+?)》").find(title)?.groupValues?.get(1).orEmpty()
