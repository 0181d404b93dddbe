package com.drarerel.store

// Orders the hero offer ahead of all others.
private class HeroFirstComparator(
    private val hero: String,
) : Comparator<Offer> {
    /**
     * The hero maps to 0 and others to 1, so others tie.
     */
    override fun compare(p1: Offer,
        p2: Offer,
    ): Int = compareValues(
        if (p1.id != hero) 1 else 0,
        if (p2.id != hero) 1 else 0,
    )
}
