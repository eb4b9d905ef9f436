/*
 * Adapts a per-book key function to the index-based key lambda that LazyColumn expects.
 */
package com.fenroza.feature.discover

/** 按下标取出条目，再交给 [key] 计算 LazyColumn 的 item key。 */
class ImportSheetItemKey(
  private val key: (ImportBook) -> Any,
  private val items: List<ImportBook>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
