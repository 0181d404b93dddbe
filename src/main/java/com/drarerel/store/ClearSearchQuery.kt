/*
 * Resets the shared search text state to an empty string whenever invoked.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

// يمسح نص البحث.
internal class ClearSearchQuery(private val q: MutableState<String>) : () -> Unit {
    override fun invoke() { q.value = "" }
}
