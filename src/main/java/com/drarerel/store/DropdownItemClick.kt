/*
 * Handles a click on one dropdown item by passing the item to the selection callback, then closing
 * the menu.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class DropdownItemClick(
    private val onSelect: (Any?) -> Unit,
    private val item: Any?,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSelect(item)
        open.value = false
    }
}
