/*
 * Stores the picked city in shared state and, when a rate is already chosen, saves that rate and
 * city through the view model at once.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class CheckoutCitySelected(
    private val city: MutableState<City?>,
    private val gov: MutableState<ShippingRate?>,
    private val vm: AppViewModel,
) : (City) -> Unit {
    override fun invoke(picked: City) {
        city.value = picked
        val g = gov.value
        // With no rate chosen yet, only the city state changes.
        if (g != null) vm.setShip(g.idStr, picked.idStr)
    }
}
