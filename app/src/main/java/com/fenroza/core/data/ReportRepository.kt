/*
 * Daily reports (reports/) and weekly/monthly insight reports (portrait/insight-reports), each call
 * run inside safeCall. Lists go through requireData; a detail is returned as the envelope's data,
 * which may be null, and a non-success envelope becomes ApiError.Business.
 */
package com.fenroza.core.data

import com.fenroza.core.model.ApiError
import com.fenroza.core.model.InsightReportDetail
import com.fenroza.core.model.InsightReportItem
import com.fenroza.core.model.PageData
import com.fenroza.core.model.ReportDetail
import com.fenroza.core.model.ReportItem
import com.fenroza.core.network.ApiService
import javax.inject.Inject
import javax.inject.Singleton

/** 报告：日报 / 周报 / 月报。 */
@Singleton
class ReportRepository @Inject constructor(
    private val api: ApiService,
) {
    suspend fun reports(page: Int): Result<PageData<ReportItem>> =
        safeCall { requireData(api.reports(page = page)) }

    /** type 为 week / month；null 时不按类型筛选。 */
    suspend fun insightReports(type: String?, page: Int): Result<PageData<InsightReportItem>> =
        safeCall { requireData(api.insightReports(reportType = type, page = page)) }

    suspend fun report(id: Long): Result<ReportDetail?> = safeCall {
        val res = api.reportDetail(id)
        if (!res.isSuccess) throw ApiError.Business(res.code, res.msg)
        res.data
    }

    suspend fun insightReport(id: Long): Result<InsightReportDetail?> = safeCall {
        val res = api.insightReportDetail(id)
        if (!res.isSuccess) throw ApiError.Business(res.code, res.msg)
        res.data
    }
}
