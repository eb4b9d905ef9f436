/*
 * Wraps repository calls so every outcome is a Result, mapping HTTP, IO and other exceptions onto
 * ApiError types. For HTTP errors, toApiError reads the response's error body through
 * parseServerMessage, and falls back to defaultMessage when the body has no usable text.
 */
package com.fenroza.core.data

import com.fenroza.core.model.ApiEnvelope
import com.fenroza.core.model.ApiError
import com.fenroza.core.model.isAuthEndpoint

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import retrofit2.HttpException

/**
 * 仓储层通用调用模板：把 HttpException / 网络 IO 异常 / 其它异常统一收敛为 [Result]。
 *
 * 归一规则：
 *  - 已是 [ApiError]（例如 [requireData] 抛出的业务错误）-> 原样返回
 *  - 401 且不是登录/刷新端点 -> [ApiError.Unauthorized]
 *  - 服务端返回结构化错误体（`{code, msg}`）-> [ApiError.Business]，并优先用服务端 msg
 *  - IO 异常（无网络 / DNS / 超时）-> [ApiError.Network]
 *  - 其它异常 -> [ApiError.Unknown]
 *
 * 协程取消不能被吞：重新抛出 [CancellationException] 让结构化并发向上传播。
 */
suspend fun <T> safeCall(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    throw e
} catch (e: ApiError) {
    Result.failure(e)
} catch (e: HttpException) {
    Result.failure(toApiError(e))
} catch (e: IOException) {
    Result.failure(ApiError.Network(e.message ?: "网络连接失败"))
} catch (e: Exception) {
    Result.failure(ApiError.Unknown(e.message ?: "未知错误"))
}

/**
 * Ignoring unknown keys lets error bodies with extra fields still yield msg and code.
 */
private val LENIENT_JSON: Json = Json { ignoreUnknownKeys = true; isLenient = true }

private fun toApiError(e: HttpException): ApiError {
    val serverMessage = parseServerMessage(e)
    // An absent raw response gives an empty path, which is then passed to isAuthEndpoint.
    val requestPath = e.response()?.raw()?.request?.url?.encodedPath.orEmpty()
    // A 401 from an auth endpoint falls through to Business, keeping the server's message.
    if (e.code() == 401 && !isAuthEndpoint(requestPath)) return ApiError.Unauthorized
    return ApiError.Business(e.code(), serverMessage ?: defaultMessage(e.code()))
}

private fun parseServerMessage(e: HttpException): String? = try {
    val raw = e.response()?.errorBody()?.string().orEmpty()
    if (raw.isBlank()) {
        null
    } else {
        val obj = LENIENT_JSON.parseToJsonElement(raw) as? JsonObject
        val msg = obj?.get("msg")?.jsonPrimitive?.contentOrNull
        val code = obj?.get("code")?.jsonPrimitive?.intOrNull
        // For example, {"msg":"","code":7} gives "请求失败（7）", and a body with neither field gives
        // null.
        msg?.takeIf { it.isNotBlank() } ?: code?.let { "请求失败（$it）" }
    }
} catch (ex: Exception) {
    null
}

private fun defaultMessage(httpCode: Int): String = when (httpCode) {
    400 -> "请求参数有误"
    403 -> "没有权限执行该操作"
    404 -> "请求的资源不存在"
    422 -> "参数校验未通过"
    429 -> "操作过于频繁，请稍后再试"
    in 500..599 -> "服务器开了个小差，请稍后重试"
    else -> "请求失败（$httpCode）"
}

/**
 * 把 [ApiEnvelope] 拆成数据本身，并在业务失败或 data 缺失时抛出 [ApiError.Business]。
 */
inline fun <T : Any> ApiEnvelope<T>.requireData(): T {
    // A local copy allows the null check below to smart-cast it to T.
    val data = data
    if (!isSuccess || data == null) {
        throw ApiError.Business(code, msg.ifBlank { "请求失败" })
    }
    return data
}

/** 函数调用形式的 [requireData]，也接受 data 声明为可空的包络。 */
@JvmName("requireEnvelopeData")
fun <T : Any> requireData(env: ApiEnvelope<out T?>): T {
    val data = env.data
    if (!env.isSuccess || data == null) {
        throw ApiError.Business(env.code, env.msg.ifBlank { "请求失败" })
    }
    return data
}
