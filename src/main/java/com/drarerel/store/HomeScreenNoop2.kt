package com.drarerel.store

/**
 * No-op callback used by HomeScreen.
 */
object HomeScreenNoop2 : () -> Unit { override fun invoke() {} }
