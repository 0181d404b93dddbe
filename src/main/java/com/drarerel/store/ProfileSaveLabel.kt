/*
 * Bold label for the save button that switches to a progress text while busy is true.
 */
package com.drarerel.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ProfileSaveLabel(busy: MutableState<Boolean>) {
    // Reading busy.value here makes Compose redraw the label whenever busy changes.
    Text(
        if (busy.value) {
            "جاري الحفظ..."
        } else {
            "حفظ التعديلات"
        },
        fontWeight = FontWeight.Bold
    )
}
