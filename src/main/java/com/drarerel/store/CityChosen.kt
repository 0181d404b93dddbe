package com.drarerel.store

import androidx.compose.runtime.MutableState

/**
 * Stores the picked city only; shipping is not updated here.
 */
internal class CityChosen(private val c: MutableState<City?>) : (City) -> Unit {
    override fun invoke(it: City) {
        c.value = it
    }
}
