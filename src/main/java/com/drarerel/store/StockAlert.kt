/*
 * Shows a button that subscribes a customer to, or cancels, a back-in-stock alert for one product.
 * When login state or the product changes, an effect loads the customer's alerts to decide which
 * button to show. Clicks call the view model on a remembered coroutine scope. The request outcome
 * is written into a message shown under the button.
 */
package com.drarerel.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * زر «نبهني لما يتوفر» للمنتج. الضيف يطلب منه تسجيل الدخول أول — الزر
 * يفتح شاشة الدخول عن طريق onLogin اللي يمررها المستدعي.
 */
@Composable
fun StockAlertButton(vm: AppViewModel, productId: String, onLogin: () -> Unit) {
    val loggedIn by vm.loggedIn.collectAsState()
    // null = ما نعرف بعد.
    var active by remember(productId) { mutableStateOf<Boolean?>(null) }
    // busy stops repeated clicks while a request runs, and each handler clears it after both
    // success and failure.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(loggedIn, productId) {
        // Guests get false rather than null, so they see the subscribe button with the sign-in
        // hint.
        if (!loggedIn) { active = false; return@LaunchedEffect }
        // نقرأ قائمة اشتراكات الزبون ونطابق الـ productId اللي نعرضه.
        active = runCatching {
            // Only an alert for this product whose second field is "pending" counts as active. If
            // loading throws, runCatching turns the result into null.
            vm.stockAlerts().any { it.first == productId && it.second == "pending" }
        }.getOrNull()
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start) {
        // Only true shows the cancel button, so null (unknown or failed load) and false both lead
        // to the subscribe button.
        if (active == true) {
            OutlinedButton(
                onClick = {
                    if (busy) return@OutlinedButton
                    busy = true; msg = null
                    scope.launch {
                        try { vm.unsubscribeStock(productId); active = false; msg = "اتلغى التنبيه." }
                        catch (e: Exception) { msg = (e as? ApiException)?.message ?: "حصلت مشكلة. حاول تاني." }
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp),
            ) { Text("🔕 إلغاء التنبيه") }
        } else {
            Button(
                onClick = {
                    if (busy) return@Button
                    if (!loggedIn) { onLogin(); return@Button }
                    busy = true; msg = null
                    scope.launch {
                        try { vm.subscribeStock(productId); active = true; msg = "هنبعتلك إشعار أول ما يتوفر." }
                        catch (e: Exception) { msg = (e as? ApiException)?.message ?: "حصلت مشكلة. حاول تاني." }
                        busy = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = violet),
            ) {
                Text(if (busy) "..." else if (loggedIn) "🔔 نبهني لما يتوفر" else "🔔 نبهني لما يتوفر (سجّل دخول الأول)")
            }
        }
        // The message stays on screen until the next click resets it to null.
        msg?.let { Text(it, color = muted, fontSize = 12.sp) }
    }
}
