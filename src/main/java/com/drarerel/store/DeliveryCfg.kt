package com.drarerel.store

// إعدادات التوصيل
data class DeliveryCfg(
    val minDays: Int = 1,
    val maxDays: Int = 5,
    val skipFriday: Boolean = true
)
