/*
 * Callback that writes each edited address string straight into the shared address state.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class ProfileAddressSetter(
    private val address: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        address.value = value
    }
}
