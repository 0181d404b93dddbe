package com.drarerel.store

/**
 * Internal, so the chat code in other files (ChatStore.kt) can name these steps.
 */
internal enum class Step { HOME, TRACK_NO, TRACK_PHONE, NAME, PHONE, BUDGET, CAT, RESULTS }
