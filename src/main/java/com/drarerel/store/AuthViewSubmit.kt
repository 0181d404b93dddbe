/*
 * Runs one sign-in or sign-up attempt through the view model, picking the path by the register
 * flag, and reports any failure through Compose state.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal suspend fun authViewSubmit(
    vm: AppViewModel,
    phone: String,
    register: MutableState<Boolean>,
    name: MutableState<String>,
    pass: MutableState<String>,
    marketing: MutableState<Boolean>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        if (register.value) {
            // Only the name is trimmed; phone and password go through as given.
            vm.register(
                name.value.trim(),
                phone,
                pass.value,
                marketing.value
            )
        } else {
            vm.login(phone, pass.value)
        }
    } catch (e: Exception) {
        // The exception is not rethrown; the text errMsg builds from it is shown instead.
        err.value = errMsg(e)
    }
    // Reset whether the call succeeded or threw, so the form becomes usable again.
    busy.value = false
}
