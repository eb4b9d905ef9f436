/*
 * Runs a chat screen for a book or excerpt. init creates or loads a conversation. send then
 * streams a reply from ChatRepository into two text queues, and a typewriter loop reveals them a
 * few characters at a time. finishStream turns the revealed draft, or an error, into an assistant
 * message. Screen state is published as a StateFlow and one-off toasts go through a buffered
 * channel. The stream collector and the typewriter share the queues under queueLock and signal the
 * end through the volatile streamDone and streamError fields. init should run first, because send
 * reads conversationId from the current state.
 */
package com.fenroza.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.ChatRepository
import com.fenroza.core.data.ExcerptRepository
import com.fenroza.core.model.ChatMessage
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class ChatViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
    private val excerptRepository: ExcerptRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * trySend never suspends. If the buffer is full the toast is dropped, and receiveAsFlow hands
     * each effect to only one collector.
     */
    private val _effects = Channel<ChatEffect>(Channel.BUFFERED)
    val effects: Flow<ChatEffect> = _effects.receiveAsFlow()

    /**
     * Holds the coroutine of the latest send so that stopStreaming and onCleared can cancel it.
     * Each send overwrites it.
     */
    private var streamJob: Job? = null

    /**
     * The collector sets this to true once nothing more will be queued. The typewriter ends only
     * when this is true and both queues are empty.
     */
    @Volatile
    private var streamDone = false

    // Local ids for messages not yet persisted; counts down from -1.
    private var tempId = -1L
    /**
     * Guards both builders: the collector appends on one side while the typewriter removes from
     * the other.
     */
    private val queueLock = Any()
    private val reasoningQueue = StringBuilder()
    private val contentQueue = StringBuilder()

    /**
     * Empty means no error. Non-blank text becomes the assistant reply only if no draft text was
     * revealed.
     */
    @Volatile
    private var streamError = ""

    /**
     * A conversationId of 0 or less means a new conversation is created. If creation fails, a
     * toast is sent and loading stops with the id left unchanged.
     */
    fun init(bookId: Long, bookName: String, excerptId: Long, conversationId: Long = 0L) {
        _uiState.update {
            it.copy(
                conversationId = conversationId,
                bookId = bookId,
                bookName = bookName,
                excerptId = excerptId,
            )
        }
        viewModelScope.launch {
            // The excerpt loads before the state is read, so its bookId and summary are already in
            // place for the steps below.
            if (excerptId > 0) loadExcerptContext(excerptId)
            val state = _uiState.value
            var targetConversationId = state.conversationId
            if (targetConversationId <= 0L) {
                val createResult = with(state) {
                    chatRepository.createConversation(chatType, bookId, excerptId)
                }
                createResult.exceptionOrNull()?.let { error ->
                    _effects.trySend(ChatEffect.ShowToast(error.message ?: "会话初始化失败"))
                    _uiState.update { it.copy(isLoadingConversation = false) }
                    return@launch
                }
                targetConversationId = createResult.getOrThrow()
            }
            // The id is stored before the detail fetch, so it is kept even if that fetch fails.
            _uiState.update { it.copy(conversationId = targetConversationId) }
            val detailResult = chatRepository.conversation(targetConversationId)
            if (detailResult.exceptionOrNull() == null) {
                val detail = detailResult.getOrThrow()
                _uiState.update { current ->
                    current.copy(
                        messages = detail.messages,
                        isLoadingConversation = false,
                        bookId = if (current.bookId > 0) current.bookId else detail.bookId ?: 0L,
                        excerptId = if (current.excerptId > 0) current.excerptId else detail.excerptId ?: 0L,
                    )
                }
            } else {
                // On failure the messages stay as they were and no toast is sent.
                _uiState.update { it.copy(isLoadingConversation = false) }
            }
        }
    }

    /**
     * A failed lookup is ignored. Non-blank content is preferred over summary, so content "  "
     * falls back to summary.
     */
    private suspend fun loadExcerptContext(excerptId: Long) {
        excerptRepository.detail(excerptId).getOrNull()?.let { excerpt ->
            _uiState.update {
                it.copy(
                    bookId = if (it.bookId > 0) it.bookId else excerpt.bookId,
                    excerptText = excerpt.content?.takeIf { content -> content.isNotBlank() } ?: excerpt.summary,
                )
            }
        }
    }

    fun onInputChange(value: String) {
        _uiState.update { it.copy(input = value) }
    }

    /**
     * Does nothing while streaming or creating. On success the screen is cleared for the new id;
     * on failure only the flag is reset.
     */
    fun startNewConversation() {
        val state = _uiState.value
        if (state.isStreaming || state.isCreatingConversation) return
        viewModelScope.launch {
            _uiState.update { it.copy(isCreatingConversation = true) }
            chatRepository.createConversation(state.chatType, state.bookId, state.excerptId)
                .fold(
                    onSuccess = { conversationId ->
                        _uiState.update {
                            it.copy(
                                conversationId = conversationId,
                                messages = emptyList(),
                                input = "",
                                draft = "",
                                reasoning = "",
                                isReasoningActive = false,
                                isCreatingConversation = false,
                            )
                        }
                        _effects.trySend(ChatEffect.ShowToast("已开始新对话"))
                    },
                    onFailure = { error ->
                        _uiState.update { it.copy(isCreatingConversation = false) }
                        _effects.trySend(ChatEffect.ShowToast(error.message ?: "新建对话失败"))
                    },
                )
        }
    }

    /**
     * A non-blank promptText wins over the input field. For example, promptText " " with input "
     * hi " sends "hi".
     */
    fun send(promptText: String = "") {
        val state = _uiState.value
        val text = promptText.ifBlank { state.input }.trim()
        if (text.isEmpty() || !state.sendEnabled) return
        // The queues and flags are reset so that leftovers from a stopped stream never reach the
        // new reply.
        synchronized(queueLock) {
            reasoningQueue.clear()
            contentQueue.clear()
        }
        streamDone = false
        streamError = ""
        // The user message is shown at once with a negative local id.
        val userMessage = ChatMessage(tempId--, "user", text)
        _uiState.update {
            it.copy(
                messages = it.messages + userMessage,
                input = "",
                isStreaming = true,
                draft = "",
                reasoning = "",
                isReasoningActive = false,
            )
        }
        streamJob = viewModelScope.launch {
            // Launched as a child, so cancelling streamJob also cancels the typewriter.
            val typewriterJob = launch { runTypewriter() }
            var failure: Throwable? = null
            try {
                // Uses the state snapshot taken when send was called, not later edits.
                chatRepository.stream(
                    conversationId = state.conversationId,
                    message = text,
                    chatType = state.chatType,
                    bookId = state.bookId,
                    excerptId = state.excerptId,
                ).collect { chunk ->
                    when {
                        // The flags are checked in this order, so an error chunk wins over the
                        // others. It does not stop collection, and blank content gets the fallback
                        // text.
                        chunk.error -> streamError = chunk.content.ifBlank { "回复失败，请稍后重试" }
                        chunk.reasoning -> synchronized(queueLock) { reasoningQueue.append(chunk.content) }
                        // The typewriter ends reasoning by itself once the reasoning queue is
                        // empty.
                        chunk.reasoningEnd -> Unit
                        chunk.done -> streamDone = true
                        else -> synchronized(queueLock) { contentQueue.append(chunk.content) }
                    }
                }
                // Set on normal completion as well, so the typewriter can exit even if no done
                // chunk arrived.
                streamDone = true
            } catch (error: CancellationException) {
                // Kept and rethrown after finally, so finishStream still runs and the coroutine
                // still ends as cancelled.
                failure = error
            } catch (error: Exception) {
                streamError = error.message?.takeIf { it.isNotBlank() } ?: "回复失败，请稍后重试"
                streamDone = true
            } finally {
                // Let the typewriter drain what is queued unless the scope is gone.
                if (isActive) typewriterJob.join() else typewriterJob.cancel()
                finishStream()
                failure?.let { throw it }
            }
        }
    }

    // Reveals queued text a few characters per tick: reasoning first, then content.
    private suspend fun runTypewriter() {
        // Gives the first chunks a tick to arrive before the loop starts.
        delay(TYPING_INTERVAL_MS)
        while (true) {
            synchronized(queueLock) { takeFrom(reasoningQueue, CHARS_PER_TICK) }?.let { text ->
                _uiState.update { it.copy(reasoning = it.reasoning + text, isReasoningActive = true) }
            }
            val reasoningEmpty = synchronized(queueLock) { reasoningQueue.isEmpty() }
            // Content is revealed only after all queued reasoning is shown, so reasoning and
            // content never interleave on screen.
            if (reasoningEmpty) {
                if (_uiState.value.isReasoningActive) {
                    _uiState.update { it.copy(isReasoningActive = false) }
                }
                synchronized(queueLock) { takeFrom(contentQueue, CHARS_PER_TICK) }?.let { text ->
                    _uiState.update { it.copy(draft = it.draft + text) }
                }
            }
            // Ends only when the stream is done and both queues are empty, so the last characters
            // are shown before finishStream commits the draft.
            if (streamDone && synchronized(queueLock) {
                    reasoningQueue.isEmpty() && contentQueue.isEmpty()
                }
            ) return
            delay(TYPING_INTERVAL_MS)
        }
    }

    /**
     * The caller must hold queueLock. Queue "abc" with max 2 returns "ab" and leaves "c"; an empty
     * queue returns null.
     */
    private fun takeFrom(queue: StringBuilder, max: Int): String? {
        if (queue.isEmpty()) return null
        val take = minOf(max, queue.length)
        return queue.substring(0, take).also { queue.delete(0, take) }
    }

    /**
     * Reasoning is always discarded here and only one assistant message is added. A non-blank
     * draft wins over any error. The else branch is reached only when both the draft and the error
     * are blank, so it always uses the fallback text.
     */
    private fun finishStream() {
        val error = streamError
        val draft = _uiState.value.draft
        when {
            error.isNotBlank() && draft.isBlank() -> _uiState.update {
                it.copy(
                    messages = it.messages + ChatMessage(tempId--, "assistant", error),
                    isStreaming = false,
                    draft = "",
                    reasoning = "",
                    isReasoningActive = false,
                )
            }

            draft.isNotBlank() -> _uiState.update {
                it.copy(
                    messages = it.messages + ChatMessage(tempId--, "assistant", draft),
                    isStreaming = false,
                    draft = "",
                    reasoning = "",
                    isReasoningActive = false,
                )
            }

            else -> _uiState.update {
                it.copy(
                    messages = it.messages + ChatMessage(
                        tempId--,
                        "assistant",
                        error.ifBlank { "（没有收到回复，请重试）" },
                    ),
                    isStreaming = false,
                    draft = "",
                    reasoning = "",
                    isReasoningActive = false,
                )
            }
        }
    }

    /**
     * The job's finally still runs finishStream. isStreaming is cleared here only when no draft is
     * shown; otherwise finishStream commits the partial draft and clears it.
     */
    fun stopStreaming() {
        chatRepository.cancelStream()
        streamJob?.cancel()
        if (_uiState.value.draft.isBlank()) {
            _uiState.update { it.copy(isStreaming = false, draft = "") }
        }
    }

    /**
     * Cancels the repository stream as well, since viewModelScope only cancels the coroutines.
     */
    override fun onCleared() {
        chatRepository.cancelStream()
        streamJob?.cancel()
        super.onCleared()
    }

    private companion object {
        /**
         * At 2 characters every 25 ms the reveal runs at 80 characters per second, so a
         * 400-character reply takes about 5 seconds after it has all arrived.
         */
        const val CHARS_PER_TICK = 2
        const val TYPING_INTERVAL_MS = 25L
    }
}
