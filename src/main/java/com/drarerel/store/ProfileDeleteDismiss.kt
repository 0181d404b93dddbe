/*
 * Dismiss action for the deletion dialog; it only hides the dialog and sends no request.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class ProfileDeleteDismiss(
    private val confirmDelete: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        confirmDelete.value = false
    }
}
