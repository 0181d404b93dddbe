package com.drarerel.store

/** Maps a chip list index to the key of the chip at that index. */
class ChatChipKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws, and duplicate keys are rejected by lazy lists.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
