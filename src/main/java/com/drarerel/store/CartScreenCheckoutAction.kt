/*
 * Callback that refreshes deals on the view model, then runs onCheckout.
 */
package com.drarerel.store

internal class CartScreenCheckoutAction(
    private val vm: AppViewModel,
    private val onCheckout: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        vm.refreshDeals()
        onCheckout()
    }
}
