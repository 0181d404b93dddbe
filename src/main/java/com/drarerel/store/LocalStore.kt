package com.drarerel.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import java.security.SecureRandom
import java.util.UUID

/** Local persistence in DataStore: cart, push token, session and device ids, favourites and small selections. */
class LocalStore(private val ctx: Context) {
    private val cartKey = stringPreferencesKey("cart")
    private val pushKey = stringPreferencesKey("push_token")
    private val trackKey = stringPreferencesKey("last_track")

    // An unreadable or missing cart decodes to an empty list.
    val cart: Flow<List<CartLine>> = ctx.ds.data.map { p ->
        p[cartKey]?.let { runCatching { Api.json.decodeFromString(ListSerializer(CartLine.serializer()), it) }.getOrNull() } ?: emptyList()
    }

    private val sessKey = stringPreferencesKey("session_id")
    private val devKey = stringPreferencesKey("device_id")
    private val favKey = stringPreferencesKey("favs")
    private val recKey = stringPreferencesKey("recent")
    private val phoneKey = stringPreferencesKey("push_phone")
    private val mutedKey = stringPreferencesKey("promo_muted")
    private val shipKey = stringPreferencesKey("ship_sel")   // "g|c"

    suspend fun saveCart(lines: List<CartLine>) {
        ctx.ds.edit { it[cartKey] = Api.json.encodeToString(ListSerializer(CartLine.serializer()), lines) }
    }

    suspend fun pushToken(): String {
        val existing = ctx.ds.data.first()[pushKey]
        // Any stored value is returned as is, so the placeholder below is reused until something
        // else writes under push_token.
        if (existing != null) return existing
        val noop = "noop-${UUID.randomUUID()}"
        ctx.ds.edit { it[pushKey] = noop }
        return noop
    }

    /** Stable anonymous device id of 32 random alphanumerics. Generated once, then reused
     *  while the stored value is 16..128 chars long. */
    suspend fun deviceId(): String {
        val existing = ctx.ds.data.first()[devKey]
        // A missing id, or one outside 16..128 chars, is replaced. The new 32-char id falls in
        // that range, so later calls return it unchanged.
        if (existing != null && existing.length in 16..128) return existing
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val rnd = SecureRandom()
        // Each of the 32 characters is drawn uniformly from the 62 alphanumerics, giving 62^32
        // possible ids.
        val id = (1..32).map { chars[rnd.nextInt(chars.length)] }.joinToString("")
        ctx.ds.edit { it[devKey] = id }
        return id
    }

    /** Stable anonymous session id, generated once. */
    suspend fun sessionId(): String {
        val existing = ctx.ds.data.first()[sessKey]
        if (existing != null) return existing
        val id = UUID.randomUUID().toString()
        ctx.ds.edit { it[sessKey] = id }
        return id
    }

    // Wishlist ids + recently-viewed ids, comma-joined.
    suspend fun favs(): List<String> =
        ctx.ds.data.first()[favKey]?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
    /**
     * An id containing a comma comes back split into several ids. An empty list is stored as ""
     * and reads back as empty.
     */
    suspend fun saveFavs(l: List<String>) { ctx.ds.edit { it[favKey] = l.joinToString(",") } }

    suspend fun recent(): List<String> =
        ctx.ds.data.first()[recKey]?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
    suspend fun saveRecent(l: List<String>) { ctx.ds.edit { it[recKey] = l.joinToString(",") } }

    /** Saved phone number, if any. */
    suspend fun savedPhone(): String? = ctx.ds.data.first()[phoneKey]
    suspend fun savePhone(p: String) { ctx.ds.edit { it[phoneKey] = p } }

    /** Promo-push opt-out, stored as "1" or "0". */
    suspend fun promoMuted(): Boolean = ctx.ds.data.first()[mutedKey] == "1"
    /**
     * "0" and a missing key both read as not muted.
     */
    suspend fun savePromoMuted(m: Boolean) { ctx.ds.edit { it[mutedKey] = if (m) "1" else "0" } }

    /** Remembered delivery selection; null unless exactly two parts with a non-blank first one. */
    suspend fun shipSel(): Pair<String, String>? {
        val s = ctx.ds.data.first()[shipKey] ?: return null
        val parts = s.split("|")
        return if (parts.size == 2 && parts[0].isNotBlank()) parts[0] to parts[1] else null
    }
    /**
     * If g or c contains "|", the value splits into more than two parts and shipSel() reads it
     * back as null. An empty c is kept.
     */
    suspend fun saveShipSel(g: String, c: String) { ctx.ds.edit { it[shipKey] = "$g|$c" } }

    /** Last value used for tracking, or "" when none. */
    suspend fun lastTrack(): String = ctx.ds.data.first()[trackKey] ?: ""
    /**
     * Saving "" cannot be told apart from never saving.
     */
    suspend fun saveLastTrack(v: String) { ctx.ds.edit { it[trackKey] = v } }
}
