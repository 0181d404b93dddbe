/*
 * A callback that writes each new text value straight into the shared phone1 state.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class CheckoutPhone1Changed(private val phone1: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(value: String) {
        phone1.value = value
    }
}
