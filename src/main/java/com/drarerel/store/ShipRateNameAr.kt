/*
 * Maps a ShippingRate to its nameAr field as display text.
 */
package com.drarerel.store

internal object ShipRateNameAr : (ShippingRate) -> String {
    override fun invoke(rate: ShippingRate): String = rate.nameAr
}
