package com.drarerel.store

/** Default content type for message list items: none. */
object ChatScreenItemsNoContentType : (Any?) -> Any? {
    /**
     * Returning null puts every message into one shared content type.
     */
    override operator fun invoke(item: Any?): Any? = null
}
