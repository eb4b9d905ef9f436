/*
 * Default key selector that returns null for every item.
 */
package com.fenroza.feature.home

object BookRowDefaultKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
