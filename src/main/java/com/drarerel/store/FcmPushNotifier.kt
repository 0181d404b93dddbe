package com.drarerel.store

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Production [PushNotifier]: returns this device's FCM registration token.
 *
 * Falls back to the supplied [fallback] when Firebase isn't initialized or the
 * token can't be fetched.
 */
class FcmPushNotifier(
    private val ctx: Context,
    private val fallback: PushNotifier,
) : PushNotifier {

    override suspend fun token(): String {
        // If Firebase never initialized, fall back.
        val apps = try { FirebaseApp.getApps(ctx) } catch (_: Exception) { emptyList() }
        // With no FirebaseApp, FirebaseMessaging.getInstance() would throw, so go straight to the
        // fallback.
        if (apps.isEmpty()) return fallback.token()

        val real = try {
            suspendCancellableCoroutine<String?> { cont ->
                try {
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        val t = if (task.isSuccessful) task.result else null
                        // The guard avoids resuming a continuation that was already cancelled.
                        if (cont.isActive) cont.resume(t)
                    }
                } catch (_: Exception) {
                    if (cont.isActive) cont.resume(null)
                }
            }
        } catch (_: Exception) {
            null
        }
        // A failed task, a thrown exception or a cancellation all leave real null and use the
        // fallback.
        return real ?: fallback.token()
    }
}
