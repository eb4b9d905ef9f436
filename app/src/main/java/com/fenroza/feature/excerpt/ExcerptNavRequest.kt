package com.fenroza.feature.excerpt

/**
 * 待导航请求：导航到摘录编辑或聊天屏。
 *
 * @param kind 导航种类（编辑摘录 / 与摘录聊天）
 * @param excerptId 摘录 id
 * @param bookId 所属书籍 id
 * @param bookName 所属书籍名
 */
data class ExcerptNavRequest(
    val kind: NavKind,          // 编辑摘录 / 与摘录聊天
    val excerptId: Long,        // 摘录 id
    val bookId: Long,           // 所属书籍 id
    val bookName: String,       // 所属书籍名
) {
    /** 导航种类：编辑摘录 / 与摘录聊天 */
    enum class NavKind { EDIT, CHAT }
}
