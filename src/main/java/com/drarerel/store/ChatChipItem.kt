/*
 * Renders one suggestion chip for a lazy list: the item at the index, cast to String, becomes
 * pill-shaped white text that passes itself to the chip handler on click.
 */
package com.drarerel.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Renders the suggestion chip at the given list index. */
class ChatChipItem(
    private val items: List<Any?>,
    private val onChip: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a String, otherwise the cast throws.
        val suggestion = items[index] as String
        // Keyed remember keeps one action instance until the handler or the text changes.
        val onClick = remember(onChip, suggestion) { ChatChipClickAction(onChip, suggestion) }
        // Clickable comes after padding, so only the text inside the padding takes taps.
        Text(
            suggestion,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Color.White)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .clickable(onClick = onClick),
            color = violet,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
