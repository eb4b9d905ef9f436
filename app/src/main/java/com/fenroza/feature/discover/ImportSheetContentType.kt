/*
 * Adapts a per-book contentType function to an index-based lambda, so every index must lie within
 * items.
 */
package com.fenroza.feature.discover

/** 按下标取出条目，再交给 [contentType] 计算 LazyColumn 的 item contentType。 */
class ImportSheetContentType(
  private val contentType: (ImportBook) -> Any?,
  private val items: List<ImportBook>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
