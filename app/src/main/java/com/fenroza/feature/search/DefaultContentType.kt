/*
 * One shared instance usable wherever a contentType function is required.
 */
package com.fenroza.feature.search

/**
 * Default content type for lazy list items: always null.
 */
object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
