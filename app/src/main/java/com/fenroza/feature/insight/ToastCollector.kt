/*
 * Writes each ShowToast effect's message into the shared toast state, replacing any earlier
 * message; other effect types leave it untouched.
 */
package com.fenroza.feature.insight

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/**
 * 把 [InsightEffect.ShowToast] 的消息写入 [toast]。
 */
internal class ToastCollector(private val toast: MutableState<String?>) : FlowCollector<InsightEffect> {
    override suspend fun emit(value: InsightEffect) {
        when (value) {
            is InsightEffect.ShowToast -> toast.value = value.message
        }
    }
}
