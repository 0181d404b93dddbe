package com.drarerel.store

import kotlinx.serialization.Serializable

/** An FAQ entry. */
@Serializable
data class Faq(
    val question: String = "",
    val answer: String = "",
)
