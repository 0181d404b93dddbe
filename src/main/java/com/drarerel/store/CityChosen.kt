/*
 * Stores the picked city in shared state without saving anything through the view model.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class CityChosen(private val city: MutableState<City?>) : (City) -> Unit {
    override fun invoke(picked: City) {
        city.value = picked
    }
}
