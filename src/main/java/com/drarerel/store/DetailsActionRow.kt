/*
 * Renders the action bar of a product details screen: a quantity stepper shown only for available
 * products, an add-to-cart button that sends the chosen quantity to the view model and confirms
 * with a snackbar, and a cart shortcut shown once the cart holds items. The quantity lives in the
 * caller's qtyState, so the stepper writes it and the button reads it.
 */
package com.drarerel.store

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * When the product is available, maxQty must be at least 1, because coerceIn throws if its upper
 * bound is below its lower bound.
 */
@Composable
private fun DetailsActionRow(
    product: Product,
    maxQty: Int,
    vm: AppViewModel,
    onCart: () -> Unit,
    qtyState: MutableIntState,
    snackbarHostState: SnackbarHostState
) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (product.available) {
            val qty = qtyState.intValue
            // The remember is keyed on maxQty, so the clamp always uses the current limit. For
            // example, with maxQty 5 a request of 7 stores 5 and a request of 0 stores 1.
            val setQty = remember(maxQty) {
                { n: Int -> qtyState.intValue = n.coerceIn(1, maxQty) }
            }
            QtyStepper(qty, maxQty, setQty)
            Spacer(Modifier.width(12.dp))
        }
        val scope = rememberCoroutineScope()
        // On click the button reads qtyState.intValue at that moment, not the qty captured at
        // composition. It shows the snackbar in the remembered scope because showSnackbar suspends
        // until the snackbar is dismissed.
        Button(
            onClick = {
                vm.addToCart(product, qtyState.intValue)
                scope.launch { snackbarHostState.showSnackbar("اتضاف للسلة ✅") }
            },
            modifier = Modifier.weight(1f).height(50.dp),
            enabled = product.available,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = violet)
        ) {
            // The label switches with availability, matching the button's enabled flag.
            Text(if (product.available) "أضف للسلة" else "غير متاح", fontWeight = FontWeight.Bold)
        }
        // Collecting the cart flow recomposes this row whenever the items change, so the shortcut
        // appears after the first add.
        val cartItems by vm.cart.collectAsState()
        if (cartItems.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = onCart, modifier = Modifier.height(50.dp), shape = RoundedCornerShape(14.dp)) {
                Icon(Icons.Default.ShoppingCart, null)
            }
        }
    }
}
