/*
 * Stores the chosen rate and resets the city to null, so a city must be picked again before
 * ShipCardConfirm will save.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class ShipRateSelected(
    private val gov: MutableState<ShippingRate?>,
    private val city: MutableState<City?>,
) : (ShippingRate) -> Unit {
    override fun invoke(rate: ShippingRate) {
        gov.value = rate
        city.value = null
    }
}
