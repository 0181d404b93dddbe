/*
 * Plain value holding an item's name, quantity and price, compared by value.
 */
package com.drarerel.store

data class AcctItem(val name: String, val qty: Int, val price: Double)
