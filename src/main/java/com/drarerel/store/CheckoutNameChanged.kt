/*
 * Text-field callback that writes each new value into the shared name state.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class CheckoutNameChanged(
    private val name: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        name.value = value
    }
}
