/*
 * Renders the home data's categories as items of a lazy row. Each category becomes a 72dp-wide
 * clickable column: a circular 64dp thumbnail sits above a title of at most two lines. The class
 * is itself a function of LazyListScope, so an instance is passed as a lazy row's content. A tap
 * reports the category's id through onCategory.
 */
package com.drarerel.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

private class CategoryRow(
    private val homeData: HomeData,
    private val onCategory: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // The list is read on each invocation, not captured when the object is built.
        val categories = homeData.categories
        // No key is given, so items are identified by their position.
        lazyRow.items(categories) { category ->
            Column(
                modifier = Modifier
                    .width(72.dp)
                    .clickable { onCategory(category.id) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The clip comes before the background, so the fill and any image are cut to the
                // circle; in the reverse order the background would paint a square.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFE3EEFC)),
                    contentAlignment = Alignment.Center,
                ) {
                    // With no image, the title's first letter is shown instead; an empty title
                    // yields an empty string rather than an exception.
                    if (category.img != null) {
                        AsyncImage(
                            model = category.img,
                            contentDescription = category.title,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Fallback: first letter of the title
                        Text(category.title.take(1), color = violet, fontWeight = FontWeight.Bold, fontSize = 22.sp)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Titles longer than two lines are truncated, which keeps each item's height
                // bounded.
                Text(category.title, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2)
            }
        }
    }
}
