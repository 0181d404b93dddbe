/*
 * Builds the offers carousel for the store screen. firstOrderChip turns the first-order promo
 * config into one label, and firstOrderSubtitle adds the minimum order total to that label.
 * ShowcaseCarousel works out both strings once, shows the subtitle in its header, and passes the
 * same chip to every ShowcaseCard in a LazyRow. A click on a card sends that offer's id back
 * through onProduct. The color constants at the top are shared by the header, the prices and the
 * chip.
 */
package com.drarerel.store

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale
import kotlin.math.floor
import kotlin.math.min

/**
 * Cream is the card background, and the two accent colors are reused by the header title, the
 * price and the chip pill.
 */
private val Cream = Color(0xFFFBF5E9)
private val OfferGreen = Color(0xFF1E7A3C)
private val OfferOrange = Color(0xFFE8710A)

/**
 * Whole amounts print with no decimals and others with one. Locale.US keeps the separator a dot on
 * every device locale, so 100.0 gives "100" and 12.34 gives "12.3".
 */
private fun egpShort(v: Double): String {
    return if (v == floor(v)) v.toLong().toString() else String.format(Locale.US, "%.1f", v)
}

/** Chip text on each showcase card (“خصم … جنيه على أول طلب”).
 *  null when there is no config or the promo is inactive. */
fun firstOrderChip(cfg: FirstOrderCfg?): String? {
    cfg ?: return null
    if (!cfg.active()) return null
    // For the "fixed" kind the shown amount is value, capped by maxDiscount only when that cap is
    // positive. For example, value 150 with cap 100 shows 100, and with cap 0 it shows 150. Any
    // other kind shows maxDiscount alone.
    val v = if (cfg.kind == "fixed") {
        if (cfg.maxDiscount > 0) min(cfg.value, cfg.maxDiscount) else cfg.value
    } else cfg.maxDiscount
    // A zero or negative amount, such as a non-fixed kind with no cap, gives the generic label
    // without a number instead of showing zero.
    if (v <= 0) return "خصم على أول طلب"
    return "خصم ${egpShort(v)} جنيه على أول طلب"
}

/** Subtitle in the section header: “خصم 100 جنيه على أول طلب من 150 جنيه”. */
fun firstOrderSubtitle(cfg: FirstOrderCfg?): String? {
    // Reusing the chip passes its null result through for a missing or inactive config. The cfg
    // null check below is only needed for the compiler's smart cast.
    val c = firstOrderChip(cfg) ?: return null
    // The minimum total is added only when it is positive, so a minTotal of 150 appends "من 150
    // جنيه".
    return if (cfg != null && cfg.minTotal > 0) "$c من ${egpShort(cfg.minTotal)} جنيه" else c
}

/** Horizontal row of offer cards under an “عروضنا” header.
 *  Hidden entirely when there are no offers. */
@Composable
fun ShowcaseCarousel(
    offers: List<ShowcaseOffer>,
    firstOrder: FirstOrderCfg?,
    onProduct: (String) -> Unit,
) {
    // Returning before any layout means an empty list shows no header or spacing at all.
    if (offers.isEmpty()) return
    // Both strings are worked out once per composition, and every card shares the same chip.
    val chip = firstOrderChip(firstOrder)
    val subtitle = firstOrderSubtitle(firstOrder)

    Column(
        Modifier.fillMaxWidth().padding(top = 14.dp),
    ) {
        // Header: bold “عروضنا” + muted promo subtitle.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                "عروضنا",
                color = OfferGreen,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // With no subtitle the header shows only the title, without the 8dp gap.
            if (subtitle != null) {
                Spacer(Modifier.width(8.dp))
                Text(subtitle, color = muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
            }
        }

        Spacer(Modifier.height(10.dp))

        // Horizontal row of cards, keyed by offer id.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Offer ids must be unique within the list, because LazyRow rejects duplicate keys.
            items(offers, key = { it.id }) { o ->
                ShowcaseCard(o, chip, onClick = { onProduct(o.id) })
            }
        }

    }
}

@Composable
private fun ShowcaseCard(o: ShowcaseOffer, chip: String?, onClick: () -> Unit) {
    // The fixed 172dp width keeps every card in the row the same size.
    Card(
        modifier = Modifier
            .width(172.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Cream),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // The image is cropped to fill 150dp, and the background color shows behind it until it
        // loads or if it fails.
        AsyncImage(
            model = o.image,
            contentDescription = o.name,
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp)
                .background(Color(0xFFE3EEFC)),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Setting minLines equal to maxLines reserves two lines even for short names, so
            // prices line up across cards.
            Text(
                o.name, color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(money(o.price), color = OfferGreen, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            }
            if (chip != null) {
                Spacer(Modifier.height(8.dp))
                // A corner of 50 percent gives full pill ends. The border takes the same shape so
                // the outline follows the clip.
                Box(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(50))
                        .border(1.5.dp, OfferOrange, RoundedCornerShape(50))
                        .padding(vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // maxLines of 1 keeps the pill a single row, so a long chip is cut at the card
                    // width.
                    Text(chip, color = OfferOrange, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
}
