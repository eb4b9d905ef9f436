/*
 * One-off effects of the stats screen: a toast message.
 */
package com.fenroza.feature.stats

sealed interface StatsEffect {
    data class ShowToast(val message: String) : StatsEffect
}
