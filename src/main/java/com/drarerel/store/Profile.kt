/*
 * Holds profile data; only phoneConfirmed has a default, false; every other field must be given.
 */
package com.drarerel.store

data class Profile(
    val id: String,
    val name: String,
    val phone: String,
    val governorateId: String?,
    val cityId: String?,
    val address: String?,
    val marketing: Boolean,
    val phoneVerified: Boolean,
    val deletionRequestedAt: String?,
    val phoneConfirmed: Boolean = false,
)
