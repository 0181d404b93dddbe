/*
 * Serializable record of title, keyword list, reply text and integer sort key, all defaulted.
 */
package com.drarerel.store

import kotlinx.serialization.Serializable

@Serializable
data class CannedAnswer(
    val title: String = "",
    val keywords: List<String> = emptyList(),
    val reply: String = "",
    val sort: Int = 0,
)
