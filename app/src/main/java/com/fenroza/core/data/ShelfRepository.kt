/*
 * Wraps the shelf endpoints of ApiService so that each operation returns a Result built by
 * safeCall, and responses that carry data go through requireData first. The class is one injected
 * instance that holds no state besides api.
 */
package com.fenroza.core.data

import com.fenroza.core.model.PageData
import com.fenroza.core.model.ShelfItem
import com.fenroza.core.model.ShelfStats
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.jsonBodyOf

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ShelfRepository @Inject constructor(private val api: ApiService) {
    /**
     * Null readStatus and keyword are passed on unchanged. With no arguments, the call asks for
     * the first page of 20 items, sorted by add_time.
     */
    suspend fun list(
        readStatus: String? = null, keyword: String? = null,
        sortBy: String = "add_time", page: Int = 1, pageSize: Int = 20,
    ): Result<PageData<ShelfItem>> = safeCall {
        api.shelf(readStatus = readStatus, keyword = keyword, sortBy = sortBy, page = page, pageSize = pageSize).requireData()
    }

    suspend fun stats(): Result<ShelfStats> = safeCall { api.shelfStats().requireData() }

    suspend fun addToShelf(bookId: Long, status: String): Result<ShelfItem> = safeCall {
        api.addToShelf(jsonBodyOf("book_id" to bookId, "read_status" to status)).requireData()
    }

    /**
     * The removal response is thrown away and never goes through requireData, so a successful call
     * yields Unit.
     */
    suspend fun remove(shelfId: Long): Result<Unit> = safeCall { api.removeFromShelf(shelfId); Unit }

    suspend fun updateStatus(shelfId: Long, status: String): Result<ShelfItem> = safeCall {
        api.updateShelf(shelfId, jsonBodyOf("read_status" to status)).requireData()
    }
}
