/*
 * Maps a ShippingRate to its nameAr text as a reusable function object.
 */
package com.drarerel.store

internal object CheckoutGovName : Function1<ShippingRate, String> {
    override operator fun invoke(rate: ShippingRate): String {
        return rate.nameAr
    }
}
