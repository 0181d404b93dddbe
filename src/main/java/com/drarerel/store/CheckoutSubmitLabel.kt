/*
 * A bold button label that reads as a sending message while submitting is true and otherwise shows
 * the confirm-order text.
 */
package com.drarerel.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.CheckoutSubmitLabel(submitting: MutableState<Boolean>) {
    Text(
        text = if (submitting.value) "جاري الإرسال..." else "تأكيد الطلب",
        fontWeight = FontWeight.Bold
    )
}
