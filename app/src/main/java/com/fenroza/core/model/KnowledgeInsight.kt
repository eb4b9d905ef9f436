/*
 * Models a knowledge-insight payload, with snake_case JSON keys mapped to Kotlin properties
 * through kotlinx.serialization.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still works when a section is missing from the JSON;
 * that section becomes an empty list or a nested object built with no arguments.
 */
@Serializable
data class KnowledgeInsight(
    val overview: InsightOverview = InsightOverview(),
    @SerialName("graph_stats") val graphStats: GraphStats = GraphStats(),
    @SerialName("top_concepts") val topConcepts: List<TopConcept> = emptyList(),
    @SerialName("strengths_gaps") val strengthsGaps: StrengthsGaps = StrengthsGaps(),
    @SerialName("recent_evolution") val recentEvolution: RecentEvolution = RecentEvolution(),
    @SerialName("recommended_books") val recommendedBooks: List<RecommendedBook> = emptyList(),
    @SerialName("domain_distribution") val domainDistribution: List<DomainStat> = emptyList(),
    @SerialName("unresolved_questions") val unresolvedQuestions: List<UnresolvedQuestion> = emptyList(),
)
