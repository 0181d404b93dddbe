package com.drarerel.store

/** Supplies the device's push token. */
interface PushNotifier { suspend fun token(): String }
