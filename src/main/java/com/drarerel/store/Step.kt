package com.drarerel.store

/**
 * File-private, so only code in this file can name these steps.
 */
private enum class Step { HOME, TRACK_NO, TRACK_PHONE, NAME, PHONE, BUDGET, CAT, RESULTS }
