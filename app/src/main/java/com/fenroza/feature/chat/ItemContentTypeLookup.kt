/*
 * Maps an index to its message's content type; an index outside the list throws.
 */
package com.fenroza.feature.chat

import com.fenroza.core.model.ChatMessage

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
