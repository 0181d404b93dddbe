/*
 * Callback that clears checkout data on the view model, resets both saved-data flags, and then
 * shows a confirmation snackbar.
 */
package com.drarerel.store

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearCheckoutAction(
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val keepSaved: MutableState<Boolean>,
    private val hasSaved: MutableState<Boolean>,
    private val snack: SnackbarHostState,
) : Function0<Unit> {
    override fun invoke() {
        vm.clearCheckout()
        keepSaved.value = false
        hasSaved.value = false
        // showSnackbar is a suspend function and invoke is not, so the snackbar is launched in
        // scope instead of being called directly.
        scope.launch {
            snack.showSnackbar("اتمسحت البيانات المحفوظة.")
        }
    }
}
