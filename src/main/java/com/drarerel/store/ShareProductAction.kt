/*
 * Opens the system share chooser with a plain-text message that holds the product name and a
 * product link built from its id.
 */
package com.drarerel.store

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope

internal class ShareProductAction(
    private val `$this_ProductDetailSheet`: RowScope,
    private val shareCtx: Context,
    private val product: Product
) : () -> Unit {
    override fun invoke() {
        // runCatching swallows any exception startActivity throws, so a failed launch is silently
        // ignored.
        runCatching {
            shareCtx.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "${product.name}\nhttps://shop.example/product/${product.id}"
                        )
                    },
                    "مشاركة"
                )
            )
        }
    }
}
