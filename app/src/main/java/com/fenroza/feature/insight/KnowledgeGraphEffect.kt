/*
 * One-off knowledge graph events; only toasts for now.
 */
package com.fenroza.feature.insight

sealed interface KnowledgeGraphEffect {
    data class ShowToast(val message: String) : KnowledgeGraphEffect
}
