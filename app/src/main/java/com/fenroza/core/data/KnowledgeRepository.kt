/*
 * Exposes the knowledge endpoints of ApiService as suspend calls that return Result, each body run
 * through safeCall. Insight and graph unwrap their responses via requireData.
 */
package com.fenroza.core.data

import com.fenroza.core.model.ApiError
import com.fenroza.core.model.KnowledgeGraphData
import com.fenroza.core.model.KnowledgeInsight
import com.fenroza.core.model.KnowledgeNodeDetail
import com.fenroza.core.network.ApiService
import javax.inject.Inject
import javax.inject.Singleton

/** 知识网络：洞察摘要 / 概念图谱 / 节点详情。 */
@Singleton
class KnowledgeRepository @Inject constructor(
    private val api: ApiService,
) {
    suspend fun insight(force: Boolean = false): Result<KnowledgeInsight> =
        safeCall { requireData(api.insightSummary(force)) }

    /**
     * The defaults of 200 nodes and 0.4 minimum weight go to the endpoint unchanged.
     */
    suspend fun graph(maxNodes: Int = 200, minWeight: Double = 0.4): Result<KnowledgeGraphData> =
        safeCall { requireData(api.knowledgeGraph(maxNodes, minWeight)) }

    suspend fun nodeDetail(nodeId: Long): Result<KnowledgeNodeDetail?> =
        safeCall {
            val res = api.knowledgeNode(nodeId)
            // A response that is not a success is raised as ApiError.Business with the server's
            // code and message, which safeCall then handles.
            if (!res.isSuccess) throw ApiError.Business(res.code, res.msg)
            res.data
        }
}
