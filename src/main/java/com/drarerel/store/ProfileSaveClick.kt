/*
 * Save button handler: it ignores taps while a save is running or the name is blank, and otherwise
 * marks busy, clears the old message and launches profileSave.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileSaveClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val msg: MutableState<String?>,
    private val vm: AppViewModel,
    private val address: MutableState<String>,
    private val marketing: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        if (!busy.value && name.value.isNotBlank()) {
            // Set before launching so a second tap during the save is rejected; profileSave clears
            // it when done.
            busy.value = true
            msg.value = null
            scope.launch { profileSave(vm, name, address, marketing, msg, busy) }
        }
    }
}
