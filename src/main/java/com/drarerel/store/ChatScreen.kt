/*
 * Renders a chat screen from top to bottom: a header with back and clear actions, a scrolling list
 * of message bubbles, an optional row of suggestion chips and an input row. The message list,
 * chips and sending flag all come from the caller. Only the draft text and scroll position live
 * here. Sending hands the trimmed draft to onSend and clears the field. The caller is expected to
 * append new messages, and the change in list size then scrolls the list to the end. Each bubble
 * can also show product cards that report a product id through onProduct, and a contact button
 * that passes its text to onWhatsApp.
 */
package com.drarerel.store

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * One green is shared by the team-contact link in the input row and the per-message contact
 * button.
 */
private val WaGreen = Color(0xFF25D366)

@Composable
fun ChatScreen(
    messages: List<ChatMessage>,
    chips: List<String>,
    onChip: (String) -> Unit,
    onProduct: (String) -> Unit,
    onWhatsApp: (String) -> Unit,
    onBack: () -> Unit,
    onSend: (String) -> Unit = {},
    onClear: () -> Unit = {},
    sending: Boolean = false,
) {
    // The list state is kept outside the LazyColumn so the effect below can drive scrolling.
    val listState = rememberLazyListState()
    var draft by remember { mutableStateOf("") }
    // The effect is keyed on the message count, so it reruns only when the count changes.
    // Replacing a message while keeping the same count does not scroll. With 5 messages it scrolls
    // to index 4. The empty check avoids scrolling to lastIndex -1.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex) }

    Column(Modifier.fillMaxSize().background(bg)) {
        // Header
        Surface(color = Color.White, shadowElevation = 2.dp) {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, top = 10.dp, end = 16.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
            ) {
                // The back glyph is plain text inside an IconButton, and onBack is passed straight
                // through.
                IconButton(onClick = onBack) { Text("›", color = ink, fontSize = 30.sp, fontWeight = FontWeight.Bold) }
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(Color.White),
                    contentAlignment = Alignment.Center
                ) { Image(painterResource(R.drawable.logo), "DRAREREL", Modifier.size(36.dp).clip(CircleShape), contentScale = ContentScale.Fit) }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("مساعد الفتاح", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("اسألني عن أي منتج أو طلبك", color = muted, fontSize = 11.sp)
                }
                // The clear action appears only when there are messages to remove. onClear
                // defaults to a no-op.
                if (messages.isNotEmpty()) {
                    Text("مسح", Modifier.clickable(onClick = onClear).padding(8.dp), color = muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // weight(1f) gives the list all height left over after the header, chips and input, which
        // keeps the input pinned to the bottom.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Items are keyed by message id so their identity survives inserts. Ids must be
            // unique, because LazyColumn rejects duplicate keys.
            items(messages, key = { it.id }) { m -> ChatBubble(m, onProduct, onWhatsApp) }
        }

        if (chips.isNotEmpty()) {
            // The chip item is rebuilt only when chips or onChip changes. If the caller passes a
            // new onChip lambda on each recomposition, it is rebuilt each time.
            val chipItem = remember(chips, onChip) { ChatChipItem(chips, onChip) }
            // Chips are laid out by index, and chipItem is invoked with the item scope as receiver
            // and the index.
            LazyRow(
                Modifier.padding(bottom = 8.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) { items(chips.size) { i -> chipItem(this, i) } }
        }

        // Input
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
        ) {
            // This link always sends the same fixed greeting, regardless of what is in the draft.
            Text("محتاج حد من الفريق؟", Modifier.clickable { onWhatsApp("أهلاً DRAREREL") }.padding(end = 10.dp), color = WaGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(24.dp)).background(Color(0xFFF1F2F6)).padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // The placeholder sits under the text field in the same Box and shows only while
                // the draft is exactly empty. A draft of only spaces hides it, even though sending
                // stays disabled.
                if (draft.isEmpty()) Text("اكتب سؤالك...", color = muted, fontSize = 14.sp)
                BasicTextField(
                    value = draft, onValueChange = { draft = it },
                    textStyle = TextStyle(color = ink, fontSize = 14.sp),
                    cursorBrush = SolidColor(violet),
                    modifier = Modifier.fillMaxWidth().testTag("chatInput")
                )
            }
            Spacer(Modifier.width(8.dp))
            // enabled only affects the button colour. The IconButton itself is never disabled, so
            // the click handler repeats the same check.
            val enabled = draft.isNotBlank() && !sending
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(if (enabled) violet else Color(0xFFC9D4E4)),
                contentAlignment = Alignment.Center
            ) {
                // The draft is trimmed before it is handed over, so "  hi " is sent as "hi". The
                // field is cleared after onSend returns.
                IconButton(onClick = { if (draft.isNotBlank() && !sending) { onSend(draft.trim()); draft = "" } }, Modifier.testTag("chatSend")) {
                    Text("‹", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

@Composable
fun ChatBubble(message: ChatMessage, onProduct: (String) -> Unit, onWhatsApp: (String) -> Unit) {
    // Corners are given as topStart, topEnd, bottomEnd and bottomStart. The user's bubble has its
    // sharp 4dp corner at bottom-start, and the other side's bubble has it at bottom-end.
    val bubbleShape = if (message.fromUser) RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp) else RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp)
    // User messages align to the end and the others to the start. Product cards and the contact
    // button inherit the same alignment.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (message.fromUser) Alignment.End else Alignment.Start) {
        // The 300dp cap matches the fixed width of the product cards below.
        Box(
            Modifier.widthIn(max = 300.dp).clip(bubbleShape)
                .background(if (message.fromUser) violet else Color.White)
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            Text(message.text, color = if (message.fromUser) Color.White else ink, fontSize = 14.sp, lineHeight = 21.sp)
        }
        // Every product card is followed by its own 6dp spacer, so the last card also leaves a
        // gap.
        if (message.products.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            // كروت المنتجات بنفس عرض الكبسولة
            for (p in message.products) { ChatProductCard(p, onProduct); Spacer(Modifier.height(6.dp)) }
        }
        // The contact button is shown only when waText is non-null, and that same text is passed
        // to onWhatsApp.
        if (message.waText != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                "كلمنا على واتساب", Modifier.clip(RoundedCornerShape(50)).background(WaGreen)
                    .clickable { onWhatsApp(message.waText) }.padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}

/** كرت منتج داخل الشات — عرض ثابت بنفس كبسولة الرسالة */
@Composable
private fun ChatProductCard(p: ChatProduct, onProduct: (String) -> Unit) {
    // The width is fixed rather than capped, so a card is always 300dp even when the bubble above
    // is narrower. clickable comes before padding, which makes the padded area part of the tap
    // target.
    Row(
        Modifier.width(300.dp).clip(RoundedCornerShape(14.dp)).background(Color.White)
            .clickable { onProduct(p.id) }.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
    ) {
        // The tinted background shows behind the 56dp square until the image loads or if it fails.
        // Crop fills the square.
        AsyncImage(p.image, p.name, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFE3EEFC)), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Long names are cut to two lines with an ellipsis.
            Text(p.name, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            Text(money(p.price), color = success, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.width(6.dp))
        // This label is plain text. The whole row is the click target that reports p.id.
        Text("شوف", color = violet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
