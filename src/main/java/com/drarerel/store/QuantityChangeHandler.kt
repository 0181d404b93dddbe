/*
 * Stores a requested quantity clamped to 1..maxQty, so with max 5 a request of 7 stores 5.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableIntState

internal class QuantityChangeHandler(private val maxQty: Int, private val `$qty`: MutableIntState) : (Int) -> Unit { override fun invoke(n: Int) { `$qty`.intValue = n.coerceIn(1, maxQty) } }
