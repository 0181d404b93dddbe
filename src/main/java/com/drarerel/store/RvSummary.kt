/*
 * Average rating and number of ratings for one product's reviews.
 */
package com.drarerel.store

data class RvSummary(val average: Double, val count: Int)
