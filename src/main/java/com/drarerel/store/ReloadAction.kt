/*
 * Bumps a shared integer state by one on each call, so 3 becomes 4.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableIntState

internal class ReloadAction(private val `$reload`: MutableIntState) : () -> Unit { override fun invoke() { `$reload`.intValue = `$reload`.intValue + 1 } }
