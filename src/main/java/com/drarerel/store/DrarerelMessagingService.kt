/*
 * Turns FCM callbacks into app actions. A refreshed token is sent to Api on an IO coroutine. Each
 * incoming message that has a body becomes a tappable notification, which reopens MainActivity
 * with the message's non-blank deep-link fields. ensureChannel runs before every build.
 */
package com.drarerel.store

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives FCM pushes: re-registers refreshed tokens and posts a local
 * notification for each received message. Deep-link fields (product_id,
 * short_id, kind) are passed to MainActivity as intent extras.
 */
class DrarerelMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Re-register a refreshed token with the saved phone, retrying without it on failure.
        CoroutineScope(Dispatchers.IO).launch {
            // If reading the saved phone throws, the token is still registered, just with a null
            // phone.
            val phone = try { LocalStore(applicationContext).savedPhone() } catch (_: Throwable) { null }
            // The first attempt includes the phone; if it fails, one retry omits it, and any
            // failure of that retry is swallowed.
            runCatching { Api.registerPushToken(token, phone) }
                .onFailure { runCatching { Api.registerPushToken(token) } }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Title order is notification payload, then data "title", then the fixed "DRAREREL".
        val title = message.notification?.title ?: message.data["title"] ?: "DRAREREL"
        // With no body in either payload, nothing is posted.
        val body = message.notification?.body ?: message.data["body"] ?: return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        ensureChannel(this)

        // Deep-link payload from the message's `data` map.
        val openIntent = Intent(this, MainActivity::class.java).apply {
            message.data["product_id"]?.takeIf { it.isNotBlank() }?.let { putExtra("product_id", it) }
            message.data["short_id"]?.takeIf { it.isNotBlank() }?.let { putExtra("short_id", it) }
            message.data["kind"]?.takeIf { it.isNotBlank() }?.let { putExtra("kind", it) }
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task
            // instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // A time-based request code keeps PendingIntents distinct, so FLAG_UPDATE_CURRENT doesn't
        // overwrite an earlier notification's extras.
        val piOpen = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val n = NotificationCompat.Builder(this, "drarerel_default")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(piOpen)
            .build()
        // A time-based id lets each message post separately instead of replacing the previous one.
        nm.notify(System.currentTimeMillis().toInt(), n)
    }
}
