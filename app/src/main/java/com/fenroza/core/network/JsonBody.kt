/*
 * Builds JSON request bodies from loose Kotlin values by recursing through maps and collections.
 */
package com.fenroza.core.network

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 由键值对构造 @Body JsonObject。值按类型递归转换：Map → 对象，集合 → 数组，
 * 数字 / 布尔 / 字符串 → 原始值，null → JsonNull。
 */
fun jsonBodyOf(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.associate { (key, value) -> key to toJsonElement(value) })

/**
 * Unmatched types, such as enums or Char, become their toString() as a JSON string. Map keys are
 * stringified the same way, and a duplicate key keeps its last value.
 */
private fun toJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
    is Collection<*> -> JsonArray(value.map { toJsonElement(it) })
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}
