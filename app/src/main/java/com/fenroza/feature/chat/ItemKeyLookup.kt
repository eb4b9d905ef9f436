/*
 * Turns an item key function into a lookup by index over the message list.
 */
package com.fenroza.feature.chat

import com.fenroza.core.model.ChatMessage

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])!!
}
