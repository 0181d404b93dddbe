/*
 * Flips the shared open flag on each call, from true to false and back.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class ToggleOpenAction(private val open: MutableState<Boolean>) : () -> Unit { override fun invoke() { open.value = !open.value } }
