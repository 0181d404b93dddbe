package com.drarerel.store

/**
 * No-op callback used by HomeScreen.
 */
object HomeScreenNoop3 : () -> Unit { override fun invoke() {} }
