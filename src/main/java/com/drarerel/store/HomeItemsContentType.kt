package com.drarerel.store

/**
 * Maps a lazy item index to the content type of the item at that index.
 */
class HomeItemsContentType(private val onContentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * An index outside items throws; a null result is a valid content type.
     */
    override fun invoke(index: Int): Any? = onContentType.invoke(items[index])
}
