package com.drarerel.store

/**
 * Maps a lazy item index to the key of the item at that index.
 */
class HomeItemsKey(private val onKey: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * Lazy list keys must be unique; an index outside items throws.
     */
    override fun invoke(index: Int): Any = onKey.invoke(items[index])
}
