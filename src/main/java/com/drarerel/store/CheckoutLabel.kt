/*
 * Shows the bold checkout confirmation label with the amount to pay.
 */
package com.drarerel.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.CheckoutLabel(total: Double, appliedDiscount: Double, shipping: Double?) {
    // Null shipping counts as zero, so total 100, discount 10 and no shipping give 90.
    Text(
        "تأكيد الطلب • ${money(total - appliedDiscount + (shipping ?: 0.0))}",
        fontWeight = FontWeight.Bold
    )
}
