package com.drarerel.store

/**
 * No-op callback used by HomeScreen.
 */
object HomeScreenNoop1 : () -> Unit { override fun invoke() {} }
