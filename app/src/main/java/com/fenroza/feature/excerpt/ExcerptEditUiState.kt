/*
 * Holds everything the excerpt edit screen shows as one immutable value, and derives the book and
 * tag details from it. Book details come from the shelf entry that matches the locked book, or
 * else the one whose id is the selected shelf id. The book name falls back to the selected name
 * and then the locked name. Tag suggestions and the final tag list both combine the chosen tags
 * with other sources.
 */
package com.fenroza.feature.excerpt

import com.fenroza.core.model.Book
import com.fenroza.core.model.ShelfItem

/**
 * 摘录编辑屏 UI 状态。
 *
 * excerptId == 0 为新建；> 0 为编辑。
 * fixedBookId > 0 表示锁定书籍（[canChangeBook]=false）；为 0 时由 [shelfItems] 中的
 * [selectedShelfId] / [selectedBookName] 决定当前书籍。
 */
data class ExcerptEditUiState(
    // —— 载入 ——
    val excerptId: Long = 0L,           // 0=新建；>0=编辑
    val isLoading: Boolean = true,      // 加载态
    // —— 所属书籍（锁定 vs 可选）——
    val fixedBookId: Long = 0L,
    val fixedBookName: String = "",
    // —— 可选书籍列表（仅 fixedBookId==0 用）——
    val shelfItems: List<ShelfItem> = emptyList(),
    val selectedShelfId: Long = -1L,
    val selectedBookName: String = "",
    // —— 摘录内容 ——
    val content: String = "",           // 摘录正文
    val reflection: String = "",        // 读后感
    val pageNum: String = "",           // 页码
    val tags: List<String> = emptyList(),
    val tagDraft: String = "",
    val myTags: List<String> = emptyList(),   // 用户曾用标签
    // —— 提交/弹窗 ——
    val isSaving: Boolean = false,
    val saved: Boolean = false,
    val isPickerOpen: Boolean = false,
    val detailLoaded: Boolean = false,        // 编辑模式是否已预填详情
) {
    val isEditing: Boolean get() = excerptId > 0
    /** 当前生效书籍条目（锁定优先） */
    val currentShelf: ShelfItem?
        get() = if (fixedBookId > 0) shelfItems.firstOrNull { it.bookId == fixedBookId }
        else shelfItems.firstOrNull { it.id == selectedShelfId }
    /** 当前书名（书籍条目 → 已选书名 → fixedBookName） */
    val currentBookName: String
        get() = currentShelf?.book?.bookName?.takeIf { it.isNotBlank() } ?: selectedBookName.takeIf { it.isNotBlank() } ?: fixedBookName
    /** 当前作者 */
    val currentAuthor: String get() = currentShelf?.book?.author ?: ""
    /** 当前封面路径 */
    val currentCover: String? get() = currentShelf?.book?.coverPath
    /**
     * Any id that is not positive counts as unlocked, which matches the fixedBookId > 0 test that
     * currentShelf uses.
     */
    val canChangeBook: Boolean get() = fixedBookId <= 0
    /** 推荐标签：用户标签优先、再通用标签（最多 12，去重、排除已选） */
    val tagCandidates: List<String>
        get() = buildList {
            // User tags are offered first, in their stored order, skipping any tag already chosen
            // and stopping once 12 are collected.
            myTags.forEach { if (size < 12 && !tags.contains(it)) add(it) }
            // Common tags fill whatever slots remain, skipping ones that are already chosen or
            // already suggested; for example, ten usable user tags leave room for only two common
            // ones.
            COMMON_TAGS.forEach { if (size < 12 && !tags.contains(it) && !contains(it)) add(it) }
        }
    /** 提交时的完整标签列表（已选 + 草稿中未出现过的标签） */
    val submitTags: List<String>
        get() = tags.toMutableList().apply { splitTagText(tagDraft).forEach { if (!contains(it)) add(it) } }
}
