package com.fenroza.feature.excerpt

import com.fenroza.core.model.Excerpt

// ---------- Card state ----------

data class ExcerptCardState(
    val item: Excerpt,
    val reflection: String = "",
    val reflectionLoaded: Boolean = false,
    val expanded: Boolean = false,
) {
    /**
     * 折叠阈值：长度 > 50 字符 **或** 含换行 → 需要折叠。
     * 短文本无换行则不折叠。
     */
    val needsCollapse: Boolean
        get() = reflection.length > 50 || reflection.contains('\n')
}
