/*
 * Confirm action for the deletion dialog: it hides the dialog, then launches the deletion request
 * in the given scope.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileDeleteConfirm(
    private val scope: CoroutineScope,
    private val confirmDelete: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val msg: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        confirmDelete.value = false
        // Returns at once; the outcome shows up later in msg.
        scope.launch { profileRequestDeletion(vm, msg) }
    }
}
