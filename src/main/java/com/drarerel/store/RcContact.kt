package com.drarerel.store

/**
 * Contact / social links, each with its own visibility flag.
 */
data class RcContact(
    val whatsapp: String?     = null,
    val phone: String?        = null,
    val facebook: String?     = null,
    val showWhatsapp: Boolean = true,
    val showPhone: Boolean    = true,
    val showFacebook: Boolean = true,
)
