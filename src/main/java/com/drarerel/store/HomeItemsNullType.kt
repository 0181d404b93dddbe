package com.drarerel.store

/**
 * Default content type for lazy items: every item has a null content type.
 */
object HomeItemsNullType : (Any?) -> Any? {
    /**
     * A null type for every item puts all items in one reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
