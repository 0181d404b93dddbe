package com.drarerel.store

/**
 * Contact links from remote config; blank means hidden.
 */
data class Contact(
    val whatsapp: String = "",
    val facebook: String = "",
)
