/*
 * Holds a referral record decoded with kotlinx.serialization, mapping snake_case keys onto three
 * value fields.
 */
package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so omitted keys still decode; the three values stay null rather
 * than zero when absent.
 */
@Serializable
data class ReferralInfo(
    val found: Boolean = false,
    val enabled: Boolean = false,
    val code: String? = null,
    @SerialName("friend_value") val friendValue: Double? = null,
    @SerialName("referrer_value") val referrerValue: Double? = null,
    @SerialName("min_total") val minTotal: Double? = null,
    val invited: Int = 0,
    val rewarded: Int = 0,
    val rewards: List<RefReward> = emptyList()
)
