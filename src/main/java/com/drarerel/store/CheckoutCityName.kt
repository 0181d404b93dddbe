/*
 * Maps a City to its name, for use as display text.
 */
package com.drarerel.store

internal object CheckoutCityName : (City) -> String {
    override fun invoke(city: City): String = city.name
}
