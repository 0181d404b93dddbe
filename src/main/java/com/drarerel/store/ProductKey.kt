/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.drarerel.store

private class ProductKey(private val key: (Product) -> Any, private val items: List<Product>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
