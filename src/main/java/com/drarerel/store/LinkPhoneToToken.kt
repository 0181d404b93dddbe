/*
 * Registers the push token against a phone of 01 plus nine digits, skipping an already saved
 * phone; failures are swallowed and leave it unsaved.
 */
package com.drarerel.store

import kotlin.text.Regex

internal class LinkPhoneToToken(
    private val viewModel: AppViewModel,
    private val phone: String,
) {
    suspend fun run() {
        if (!Regex("^01[0-9]{9}$").matches(phone)) return
        if (viewModel.local.savedPhone() == phone) return
        runCatching {
            val token = viewModel.push.token()
            Api.registerPushToken(token, phone)
            viewModel.local.savePhone(phone)
        }
    }
}
