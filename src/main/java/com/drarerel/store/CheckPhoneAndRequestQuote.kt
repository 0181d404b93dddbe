/*
 * Builds a coroutine block that normalizes and checks the phone number, requests a quote only when
 * it is valid, and reports the result through msg: a prompt, null on success, or the exception's
 * message.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal fun checkPhoneAndRequestQuote(
    vm: AppViewModel,
    phone: State<String>,
    msg: MutableState<String?>,
    checking: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit {
    return {
        try {
            val p = normalizeDigits(phone.value).trim()
            if (!isValidEgPhone(p)) msg.value = "اكتب رقم موبايلك الأول."
            else {
                vm.requestQuote(p, "")
                msg.value = null
            }
        } catch (e: Exception) {
            msg.value = e.message
        }
        // Runs after a validation failure, a success or a caught Exception, and clears the
        // checking flag.
        checking.value = false
    }
}
