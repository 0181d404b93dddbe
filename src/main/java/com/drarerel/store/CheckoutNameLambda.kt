package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class CheckoutNameLambda(
    private val name: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * Each edit replaces the whole name; nothing is trimmed or validated here.
     */
    override fun invoke(v: String) {
        name.value = v
    }
}
