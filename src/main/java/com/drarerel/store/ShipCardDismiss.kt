/*
 * Closes the dialog by setting the shared open flag to false, saving nothing.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class ShipCardDismiss(private val open: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        open.value = false
    }
}
