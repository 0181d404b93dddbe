/*
 * Renders one dropdown item as text, converting the item through the supplied text function.
 */
package com.drarerel.store

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DropdownItemText(
    private val text: (Any?) -> String,
    private val item: Any?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(text(item))
    }
}
