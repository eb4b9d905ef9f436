/*
 * Fetches reading statistics from ApiService and returns each as a Result, one suspend method per
 * endpoint, each running its request inside safeCall. Most methods unwrap the response with
 * requireData, but excerptTrend reads the raw envelope itself so it can keep the noteTotal and
 * highlightTotal fields. The only state is the injected api, so the calls can be made in any
 * order.
 */
package com.fenroza.core.data

import com.fenroza.core.model.ApiError
import com.fenroza.core.model.DurationStats
import com.fenroza.core.model.ExcerptTrend
import com.fenroza.core.model.ReadRecord
import com.fenroza.core.model.TrendDay
import com.fenroza.core.network.ApiService
import javax.inject.Inject
import javax.inject.Singleton

/** 阅读统计数据仓库。 */
@Singleton
class StatsRepository @Inject constructor(
    private val api: ApiService
) {

    /**
     * The weekly, monthly and yearly methods differ only in which endpoint they call.
     */
    suspend fun weekly(): Result<DurationStats> = safeCall { requireData(api.weeklyStats()) }
    suspend fun monthly(): Result<DurationStats> = safeCall { requireData(api.monthlyStats()) }
    suspend fun yearly(): Result<DurationStats> = safeCall { requireData(api.yearStats()) }

    /** 近 [days] 天每天的阅读时长。 */
    suspend fun readingTrend(days: Int = 365): Result<List<TrendDay>> =
        safeCall { requireData(api.readingTrend(days)) }

    /** 摘抄/笔记趋势：data + 近 [days] 天 noteTotal / highlightTotal。 */
    suspend fun excerptTrend(days: Int = 365): Result<ExcerptTrend> = safeCall {
        // Unlike the other methods, this uses the raw envelope because the totals sit beside data
        // in it.
        val env = api.excerptTrendRaw(days)
        // A non-success envelope becomes ApiError.Business, carrying its code and msg.
        if (!env.isSuccess) throw ApiError.Business(env.code, env.msg)
        // Missing fields fall back instead of failing: a success with null data and noteTotal 3
        // yields an empty list, 3 and 0.
        ExcerptTrend(
            env.data ?: emptyList(),
            env.noteTotal ?: 0,
            env.highlightTotal ?: 0
        )
    }

    /** 最近阅读记录（取第一页前 [limit] 条）。 */
    suspend fun recentRecords(limit: Int = 5): Result<List<ReadRecord>> =
        safeCall { requireData(api.readRecords(1, limit)).list }
}
