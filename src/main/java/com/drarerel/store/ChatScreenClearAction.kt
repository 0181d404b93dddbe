/*
 * Clear callback that forwards each invocation to the wrapped clear handler.
 */
package com.drarerel.store

internal class ChatScreenClearAction(
    private val onClear: () -> Unit
) : () -> Unit {
    override operator fun invoke() = onClear()
}
