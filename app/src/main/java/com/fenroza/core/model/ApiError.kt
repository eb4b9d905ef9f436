/*
 * Typed failures that are real Exceptions, so they can be thrown or caught, with each case's
 * message taken from its detail, msg or fixed text.
 */
package com.fenroza.core.model

/**
 * Business-level errors mapped from an envelope or local failures.
 */
sealed class ApiError(override val message: String) : Exception(message) {
    data class Network(val detail: String) : ApiError(detail)
    /**
     * Keeps the envelope code beside its message.
     */
    data class Business(val code: Int, val msg: String) : ApiError(msg)
    data class Parse(val detail: String) : ApiError(detail)
    data object Unauthorized : ApiError("登录已失效，请重新登录")
    data class Unknown(val detail: String) : ApiError(detail)
}
