/*
 * Callback that writes each edited name into the shared state, untrimmed; profileSave does the
 * trimming.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class ProfileNameSetter(
    private val name: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        name.value = value
    }
}
