/*
 * Text-field callback that writes each new value into the shared address state.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class CheckoutAddressChanged(
    private val address: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        address.value = value
    }
}
