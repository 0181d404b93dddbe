package com.drarerel.store

/** Maps a chip list index to the content type of the chip at that index. */
class ChatChipContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The items list must match the list whose indexes are passed in.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
