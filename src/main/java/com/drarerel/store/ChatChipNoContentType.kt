package com.drarerel.store

/** Default content type for suggestion chips: none. */
object ChatChipNoContentType : (Any?) -> Any? {
    /**
     * Returning null puts all chips into one shared content type.
     */
    override operator fun invoke(item: Any?): Any? = null
}
