/*
 * Back callback that forwards each invocation to the wrapped back handler.
 */
package com.drarerel.store

internal class ChatScreenBackAction(
    private val onBack: () -> Unit
) : () -> Unit {
    override operator fun invoke() = onBack()
}
