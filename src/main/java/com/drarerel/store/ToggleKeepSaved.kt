/*
 * Callback that flips the shared keepSaved flag each time it is invoked.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class ToggleKeepSaved(
    private val keepSaved: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        keepSaved.value = !keepSaved.value
    }
}
