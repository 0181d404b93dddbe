/*
 * Registers one notification channel with default importance, so that later notifications have a
 * channel to post to.
 */
package com.drarerel.store

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Creates the app's notification channel ("drarerel_default") on API 26 and above.
 */
fun ensureChannel(ctx: Context) {
    // Channels exist only from API 26, so older devices skip the call entirely.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel("drarerel_default", "الإشعارات", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
