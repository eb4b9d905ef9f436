/*
 * Turns a suspending request that yields an envelope into a Kotlin Result, so callers get a single
 * failure type instead of thrown exceptions. Because the function is inline and the block is
 * crossinline, the block runs at each call site and cannot return non-locally.
 */
package com.fenroza.core.network

import com.fenroza.core.model.ApiEnvelope
import com.fenroza.core.model.ApiError
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 把 `suspend { envelope }` 形态的调用统一转换成 [Result]，并按
 * 业务结果 / HTTP 401 / IOException / 其它对错误进行归类：
 *  - envelope 非成功          → ApiError.Business(code, msg)
 *  - 成功但 data = null       → ApiError.Business(code, msg 为空时 "响应数据为空")
 *  - HTTP 401                 → ApiError.Unauthorized
 *  - 其它 HTTP 错误            → ApiError.Business(httpCode, message)
 *  - IOException              → ApiError.Network
 *  - 协程取消 (CancellationException) → 直接向上重抛
 *  - 其它异常                 → ApiError.Unknown
 */
suspend inline fun <T> apiCall(crossinline block: suspend () -> ApiEnvelope<T>): Result<T> =
    try {
        // Any exception thrown while the block runs, including Retrofit's HttpException for a
        // non-2xx response, goes to the catch clauses below.
        val envelope = block()
        if (envelope.isSuccess && envelope.data != null) {
            Result.success(envelope.data!!)
        } else if (envelope.isSuccess) {
            // 成功码但 data 为空：视为业务空响应
            Result.failure(
                ApiError.Business(
                    code = envelope.code,
                    msg = envelope.msg.ifBlank { "响应数据为空" },
                ),
            )
        } else {
            Result.failure(
                ApiError.Business(
                    code = envelope.code,
                    msg = envelope.msg,
                ),
            )
        }
    } catch (ce: CancellationException) {
        // 协程取消必须向上传播，不能当成普通错误返回。
        throw ce
    } catch (httpEx: HttpException) {
        // Only status 401 gets its own error type. For example, a 500 becomes Business with code
        // 500 and Retrofit's message, or "HTTP 500" when that message is null.
        when (httpEx.code()) {
            401 -> Result.failure(ApiError.Unauthorized)
            else -> Result.failure(
                ApiError.Business(
                    code = httpEx.code(),
                    msg = httpEx.message() ?: "HTTP ${httpEx.code()}",
                ),
            )
        }
    } catch (ioEx: IOException) {
        Result.failure(ApiError.Network(ioEx.message ?: "网络连接失败"))
    } catch (other: Exception) {
        // CancellationException is caught and rethrown first, so a cancelled coroutine never ends
        // up here as Unknown.
        Result.failure(ApiError.Unknown(other.message ?: "未知错误"))
    }
