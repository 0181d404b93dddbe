/*
 * Adds the product and its companion products to the cart in one call, then confirms with a
 * snackbar.
 */
package com.drarerel.store

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddAllToCartAction(
    private val vm: AppViewModel,
    private val product: Product,
    private val scope: CoroutineScope,
    private val mates: MutableState<List<Product>>,
    private val snack: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        vm.addAllToCart(listOf(product) + mates.value)
        // showSnackbar suspends, so it is launched in scope.
        scope.launch { snack.showSnackbar("اتضافوا للسلة ✅") }
    }
}
