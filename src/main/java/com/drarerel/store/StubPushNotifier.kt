package com.drarerel.store

/** Placeholder push notifier. Returns whatever token is stored in [LocalStore]. */
class StubPushNotifier(private val store: LocalStore) : PushNotifier {
    /**
     * Only reads the stored value; LocalStore creates a placeholder when none is saved.
     */
    override suspend fun token(): String = store.pushToken()
}
