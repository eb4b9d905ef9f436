/*
 * A shared function object that returns null for every item it is given.
 */
package com.fenroza.feature.shelf

/** 默认 contentType：对任意项都返回 null。 */
object ShelfContentNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
