/*
 * Confirms the shipping dialog by saving the chosen rate and city through the view model, then
 * closing it.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class ShipCardConfirm(
    private val vm: AppViewModel,
    private val gov: MutableState<ShippingRate?>,
    private val city: MutableState<City?>,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val chosenGov = gov.value
        val chosenCity = city.value
        // If either choice is still null, nothing is saved and the dialog stays open.
        if (chosenGov != null && chosenCity != null) {
            vm.setShip(chosenGov.idStr, chosenCity.idStr)
            open.value = false
        }
    }
}
