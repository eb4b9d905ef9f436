/*
 * Stateless function that returns null for every item, null included.
 */
package com.fenroza.feature.excerpt

private object GroupItemsDefaultKey : (Any?) -> Any? {
        override fun invoke(item: Any?): Any? = null
    }
