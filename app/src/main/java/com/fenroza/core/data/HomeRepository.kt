/*
 * Reading data for the home and book screens comes from ApiService, with each response unwrapped
 * by requireData inside safeCall so that every method returns a Result. The methods share no state
 * and can be called in any order.
 */
package com.fenroza.core.data

import com.fenroza.core.model.PageData
import com.fenroza.core.model.ReadRecord
import com.fenroza.core.model.ShelfItem
import com.fenroza.core.model.ShelfStats
import com.fenroza.core.model.TrendDay
import com.fenroza.core.model.sortedByRecentRead
import com.fenroza.core.network.ApiService
import javax.inject.Inject
import javax.inject.Singleton

/** 首页 / 书页组合所需的各类读书数据。 */
@Singleton
class HomeRepository @Inject constructor(
    private val api: ApiService,
) {
    /** 总览统计 */
    suspend fun stats(): Result<ShelfStats> = safeCall {
        api.shelfStats().requireData()
    }

    /** 拉一页书架并按“最近阅读”排序 */
    suspend fun recentShelf(limit: Int = 100): Result<PageData<ShelfItem>> = safeCall {
        // The server orders by last_read_time. Only page 1 is fetched, with limit as its size.
        val data = api.shelf(sortBy = "last_read_time", page = 1, pageSize = limit)
            .requireData()
        // The list is re-sorted locally, and copy keeps the page's other fields unchanged.
        data.copy(list = data.list.sortedByRecentRead())
    }

    /** 近 N 天阅读趋势 */
    suspend fun trend(days: Int = 60): Result<List<TrendDay>> = safeCall {
        api.readingTrend(days).requireData()
    }

    /** 某本书的累计阅读时长 = 该书第一页（最多 100 条）阅读记录 duration 之和 */
    suspend fun bookMinutes(shelfId: Long): Result<Int> = safeCall {
        // The sum covers only the first 100 records. For example, durations of 30 and 45 give 75.
        api.readRecords(page = 1, pageSize = 100, userBookId = shelfId)
            .requireData().list.sumOf { it.duration }
    }

    /** 某本书的划线数 */
    suspend fun excerptCount(bookId: Long): Result<Int> = safeCall {
        // Only total is read, so a page size of 1 keeps the returned list minimal.
        api.excerpts(bookId = bookId, page = 1, pageSize = 1).requireData().total
    }

    /** 报告未读数 */
    suspend fun unreadReportCount(): Result<Int> = safeCall {
        api.reportUnreadCount().requireData()["count"] ?: 0
    }

    /** 某本书第一页的阅读记录 */
    suspend fun records(shelfId: Long, pageSize: Int = 100): Result<List<ReadRecord>> = safeCall {
        // Records beyond the first pageSize entries are not returned.
        api.readRecords(userBookId = shelfId, page = 1, pageSize = pageSize).requireData().list
    }
}
