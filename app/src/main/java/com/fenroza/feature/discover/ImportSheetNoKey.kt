/*
 * A stateless singleton, so one instance serves every list without extra allocation.
 */
package com.fenroza.feature.discover

/** LazyColumn items() 的默认 contentType：对任意条目都返回 null。 */
object ImportSheetNoKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
