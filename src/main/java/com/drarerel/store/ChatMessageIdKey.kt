/*
 * Key selector that uses a chat message's id as its list key.
 */
package com.drarerel.store

internal object ChatMessageIdKey : (ChatMessage) -> Any? {
    override operator fun invoke(message: ChatMessage): Any? = message.id
}
