package com.drarerel.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders the chat bubble for the message at the given list index. */
class ChatScreenItemsBubble(
    private val items: List<Any?>,
    private val onProduct: (Any?) -> Unit,
    private val onWhatsApp: (Any?) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // This is an unchecked cast: a null or non-ChatMessage item throws ClassCastException, and
        // the scope is unused.
        val message = items[index] as ChatMessage
        ChatBubble(message = message, onProduct = onProduct, onWhatsApp = onWhatsApp)
    }
}
