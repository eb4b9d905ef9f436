/*
 * Stateless function returning null for every card item, null included.
 */
package com.fenroza.feature.excerpt

private object CardItemsDefaultKey : (Any?) -> Any? {
        override fun invoke(item: Any?): Any? = null
    }
