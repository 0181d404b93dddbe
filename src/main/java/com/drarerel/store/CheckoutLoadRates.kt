/*
 * A function object that asks the held AppViewModel to load rates each time it is invoked.
 */
package com.drarerel.store

internal class CheckoutLoadRates(private val vm: AppViewModel) : Function0<kotlin.Unit> {
    override operator fun invoke() {
        vm.loadRates()
    }
}
