/*
 * Builds a link with whatsappUrl from the current contact's whatsapp field and a message naming
 * the product, then opens it.
 */
package com.drarerel.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.State

internal class WhatsAppAction(
    private val product: Product,
    private val `$this_Column`: ColumnScope,
    private val contact: State<Contact>,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        val link = whatsappUrl(contact.value.whatsapp, "أهلاً ACME، عايز أسأل عن: ${product.name}")
        // runCatching swallows any failure to start an activity for the link.
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
    }
}
