/*
 * A selection handler that discards the chosen string and does nothing.
 */
package com.drarerel.store

internal object DropdownIgnoreSelection : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
