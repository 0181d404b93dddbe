package com.drarerel.store

/**
 * Backend address and public key, both taken from the build (BuildConfig).
 */
object Config {
    val supabaseUrl: String = BuildConfig.BACKEND_URL
    val anonKey: String = BuildConfig.BACKEND_KEY
}
