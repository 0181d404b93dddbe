package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class ShipRateSelected(
    private val g: MutableState<ShippingRate?>,
    private val c: MutableState<City?>,
) : (ShippingRate) -> Unit {
    override fun invoke(it: ShippingRate) {
        g.value = it
        // A new governorate clears the city, so confirm needs a fresh city pick.
        c.value = null
    }
}
