/*
 * Loads the user's shelf as choices for a manual reading record, and posts a new record. Each
 * method runs inside safeCall and returns a Result.
 */
package com.fenroza.core.data

import com.fenroza.core.model.ReadRecord
import com.fenroza.core.model.ShelfItem
import com.fenroza.core.model.sortedByRecentRead
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.jsonBodyOf
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Data surface for the manual reading-record flow.
 *
 * - [shelfOptions] loads the user's shelf with the most recently read books
 *   first; the list is also sorted client-side via [sortedByRecentRead].
 * - [create] posts a record with user_book_id, start_time, end_time and
 *   read_pages.
 */
@Singleton
class RecordRepository @Inject constructor(
    private val api: ApiService
) {

    /**
     * Only page 1 is requested, so at most limit items come back and nothing past that is fetched.
     */
    suspend fun shelfOptions(limit: Int = 100): Result<List<ShelfItem>> = safeCall {
        // Request the first page ordered by last_read_time, then sort again
        // on the client.
        val data = api.shelf(null, null, null, "last_read_time", "desc", 1, limit).requireData()
        // The list is sorted again here with sortedByRecentRead, even though the request already
        // asks for last_read_time order.
        data.list.sortedByRecentRead()
    }

    suspend fun create(
        shelfId: Long,
        startTime: String,
        endTime: String,
        readPages: Int
    ): Result<ReadRecord> = safeCall {
        // shelfId is sent under the user_book_id key.
        val body = jsonBodyOf(
            "user_book_id" to shelfId,
            "start_time" to startTime,
            "end_time" to endTime,
            "read_pages" to readPages
        )
        // The data from requireData becomes the ReadRecord.
        api.createRecord(body).requireData()
    }
}
