package com.fenroza

import android.os.Looper
import com.fenroza.core.model.ApiEnvelope
import com.fenroza.core.model.PageData
import com.fenroza.core.network.ApiService
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.robolectric.Shadows.shadowOf

/**
 * An ApiService whose calls wait, cancellably like Retrofit's, until the test answers them, in any
 * order. For view models under Robolectric: an answer runs the main looper, where they resume.
 */
class PendingApi {
    class Call(val method: String, val args: List<Any?>, private val waiting: CancellableContinuation<Any?>) {
        fun answer(value: Any?) {
            if (waiting.isActive) waiting.resume(value)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private val calls = mutableListOf<Call>()

    val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, method, args ->
        val wait: suspend () -> Any? = { suspendCancellableCoroutine { calls += Call(method.name, args.dropLast(1), it) } }
        @Suppress("UNCHECKED_CAST")
        wait.startCoroutineUninterceptedOrReturn(args.last() as Continuation<Any?>)
    } as ApiService

    /** The oldest call of [method] not taken yet. */
    fun take(method: String): Call = calls.first { it.method == method }.also { calls.remove(it) }
}

fun <T> page(list: List<T>, page: Int = 1, of: Int = 3) = ApiEnvelope(200, "", PageData(list, page = page, totalPages = of))

val failed = ApiEnvelope<Nothing>(500, "服务繁忙")
