/*
 * Looks up items[index] and returns key's result for it, including null.
 */
package com.drarerel.store

private class RowItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
