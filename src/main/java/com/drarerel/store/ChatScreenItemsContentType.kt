package com.drarerel.store

/** Maps a message list index to the content type of the item at that index. */
class ChatScreenItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The items list must be the one the lazy list counts, or types misalign.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
