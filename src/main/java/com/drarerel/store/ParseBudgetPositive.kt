/*
 * Predicate passing only values above zero, so 0.0, negatives and NaN fail.
 */
package com.drarerel.store

internal object ParseBudgetPositive : (Double) -> Boolean {
    override operator fun invoke(value: Double): Boolean = value > 0.0
}
