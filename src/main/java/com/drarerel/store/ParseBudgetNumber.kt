/*
 * Parses a regex match's text as Double: "12.5" gives 12.5, "1.2.3" gives null.
 */
package com.drarerel.store

internal object ParseBudgetNumber : (MatchResult) -> Double? {
    override operator fun invoke(match: MatchResult): Double? = match.value.toDoubleOrNull()
}
