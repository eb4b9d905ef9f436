/*
 * Fetches each pending card's reflection via repository.detail using workers that drain one shared
 * queue, writing each result into the matching card in _uiState as it arrives; returns only after
 * every worker has joined.
 */
package com.fenroza.feature.excerpt

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private suspend fun ExcerptViewModel.preloadReflectionsFor(pending: List<ExcerptCardState>) = coroutineScope {
    val queue = ConcurrentLinkedQueue(pending)
    // 最多 4 个协程共享同一队列，逐条加载详情中的感想
    val workerCount = minOf(4, pending.size)
    val workers = List(workerCount) {
        launch {
            while (true) {
                val state = queue.poll() ?: break
                // A failed or empty lookup yields an empty reflection, yet the card is still
                // marked loaded.
                val reflection = repository.detail(state.item.id).getOrNull()?.reflection.orEmpty()
                _uiState.update { current ->
                    current.copy(
                        cards = current.cards.map {
                            if (it.item.id == state.item.id) {
                                it.copy(reflection = reflection, reflectionLoaded = true)
                            } else {
                                it
                            }
                        },
                    )
                }
            }
        }
    }
    workers.forEach { it.join() }
}
