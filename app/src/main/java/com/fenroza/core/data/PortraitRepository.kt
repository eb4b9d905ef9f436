/*
 * Loads or generates the thinking portrait through ApiService, each call wrapped in safeCall to
 * yield a Result.
 */
package com.fenroza.core.data

import com.fenroza.core.model.ApiError
import com.fenroza.core.model.PortraitData
import com.fenroza.core.network.ApiService
import javax.inject.Inject
import javax.inject.Singleton

/** 思考画像：画像 / 生成。 */
@Singleton
class PortraitRepository @Inject constructor(
    private val api: ApiService,
) {
    suspend fun portrait(): Result<PortraitData?> =
        safeCall {
            val res = api.getPortrait()
            // A response that is not a success throws ApiError.Business with its code and message;
            // otherwise its data is returned.
            if (!res.isSuccess) throw ApiError.Business(res.code, res.msg)
            res.data
        }

    suspend fun generate(force: Boolean = false): Result<PortraitData?> =
        safeCall {
            // The force flag is passed as is to the generate endpoint.
            val res = api.generatePortrait(force)
            if (!res.isSuccess) throw ApiError.Business(res.code, res.msg)
            res.data
        }
}
