/*
 * Stores a newly chosen rate and clears the city, so a city picked under the earlier rate is not
 * kept.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class CheckoutGovSelected(
    private val gov: MutableState<ShippingRate?>,
    private val city: MutableState<City?>,
) : (ShippingRate) -> Unit {
    override fun invoke(rate: ShippingRate) {
        gov.value = rate
        city.value = null
    }
}
