/*
 * Returns the API's offer list, letting any failure reach the caller.
 */
package com.drarerel.store

internal suspend fun loadOffers(): List<Offer> = Api.offers()
