/*
 * Callback that copies each toggled marketing choice into the shared marketing state.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class ProfileMarketingSetter(
    private val marketing: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        marketing.value = value
    }
}
