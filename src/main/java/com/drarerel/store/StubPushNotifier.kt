package com.drarerel.store

/** Placeholder push notifier. Returns whatever token is stored in [LocalStore]. */
class StubPushNotifier(private val store: LocalStore) : PushNotifier {
    /**
     * Only reads the stored value; null passes through when none is saved.
     */
    override suspend fun token(): String? = store.pushToken()
}
