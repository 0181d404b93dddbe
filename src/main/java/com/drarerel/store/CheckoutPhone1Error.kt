/*
 * Shows the Egyptian phone format error only after showErrors is switched on and phone1 fails
 * isValidEgPhone.
 */
package com.drarerel.store

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CheckoutPhone1Error(phone1: String, showErrors: MutableState<Boolean>) {
    if (showErrors.value && !isValidEgPhone(phone1)) Text(
        text = "اكتب رقم مصري صحيح (01xxxxxxxxx)"
    )
}
