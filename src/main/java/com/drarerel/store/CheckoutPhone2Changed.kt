/*
 * A callback that writes each new text value straight into the shared phone2 state.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class CheckoutPhone2Changed(private val phone2: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(value: String) {
        phone2.value = value
    }
}
