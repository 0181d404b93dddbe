/*
 * Callback that stores each given boolean into the shared keepSaved state.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class KeepSavedChanged(
    private val keepSaved: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        keepSaved.value = value
    }
}
