/*
 * Keeps auth and review-proof tokens as string pairs, writing each to an in-memory map and also to
 * encrypted preferences when those could be created. Reads prefer the preferences value and fall
 * back to the map, so tokens still work for the life of the process if keystore setup fails. Proof
 * tokens are stored under "rv:" plus the short id, with an ordered id list under "rvl".
 */
package com.drarerel.store

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Encrypted token store backed by the Android Keystore (EncryptedSharedPreferences). */
class SecureTokens(ctx: Context) {
    private var mem = mutableMapOf<String, String>()
    /**
     * This is null when creating the key or the preferences throws; every read and write then uses
     * only the memory map.
     */
    private val prefs: SharedPreferences? = runCatching {
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(ctx, "drarerel_acct", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }.getOrNull()

    operator fun get(k: String): String? = runCatching { prefs?.getString(k, null) }.getOrNull() ?: mem[k]
    fun put(k: String, v: String) { mem[k] = v; runCatching { prefs?.edit()?.putString(k, v)?.apply() } }
    fun remove(k: String) { mem.remove(k); runCatching { prefs?.edit()?.remove(k)?.apply() } }

    val access get() = get("a"); val refresh get() = get("r")
    fun clearAuth() { remove("a"); remove("r") }

    // review proof tokens keyed by short id
    fun saveProof(shortId: String, token: String) {
        put("rv:$shortId", token)
        val olderIds = (get("rvl") ?: "").split(",").filter { it.isNotBlank() && it != shortId }
        // The newest id goes first, an existing id moves to the front without a duplicate, and at
        // most 15 ids are kept. For example, with 15 ids stored, adding a new one drops the oldest
        // and removes its "rv:" token.
        put("rvl", (listOf(shortId) + olderIds).take(15).also { olderIds.drop(14).forEach { o -> remove("rv:$o") } }.joinToString(","))
    }
    /**
     * Returns (shortId, token) pairs newest first, skipping ids whose token is gone.
     */
    fun proofs(): List<Pair<String, String>> =
        (get("rvl") ?: "").split(",").filter { it.isNotBlank() }.mapNotNull { s -> get("rv:$s")?.let { s to it } }
    fun clear() { mem.clear(); runCatching { prefs?.edit()?.clear()?.apply() } }
}
