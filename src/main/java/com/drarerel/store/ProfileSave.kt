/*
 * Saves the edited profile through the view model, puts a success text or the error text into msg,
 * then clears busy.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal suspend fun profileSave(
    vm: AppViewModel,
    name: MutableState<String>,
    address: MutableState<String>,
    marketing: MutableState<Boolean>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    msg.value = try {
        // Name and address are trimmed here, not while typing.
        vm.updateProfile(
            name.value.trim(),
            address.value.trim(),
            marketing.value
        )
        "تم الحفظ ✅"
    } catch (e: Exception) {
        errMsg(e)
    }
    // Reset after success or failure, which lets ProfileSaveClick accept the next save.
    busy.value = false
}
