/*
 * Key function that returns null for every item, leaving keys unset.
 */
package com.fenroza.feature.chat

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
