/*
 * Maps a City to its name for display in a list.
 */
package com.drarerel.store

internal object ShipCityName : (City) -> String {
    override fun invoke(city: City): String = city.name
}
