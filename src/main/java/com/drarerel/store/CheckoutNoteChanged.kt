/*
 * Text-field callback that writes each new value into the shared note state.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class CheckoutNoteChanged(
    private val note: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        note.value = value
    }
}
