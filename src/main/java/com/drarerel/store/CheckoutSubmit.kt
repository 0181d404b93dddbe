/*
 * Validates the checkout form, then places the order on a coroutine and resets the order-related
 * state in the view model. invoke first guards on submitting and checks every field synchronously.
 * If a check fails, it switches showErrors on and shows a snackbar. When the form is complete, it
 * builds an OrderRequest and calls vm.placeOrder. It then either saves the entered checkout data
 * as JSON or clears it, records tracking info, clears the cart and coupon state, and calls onDone.
 * On failure it shows the exception message and allows submitting again. On success, submitting is
 * left true.
 */
package com.drarerel.store

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject

/**
 * Submit handler for checkout. phone1 and phone2 are the phone values fixed when the handler was built,
 * not live state.
 */
internal class CheckoutSubmit(
    private val phone1: String,
    private val phone2: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val submitting: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val gov: MutableState<ShippingRate?>,
    private val city: MutableState<City?>,
    private val address: MutableState<String>,
    private val cart: State<List<CartLine>>,
    private val showErrors: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val vm: AppViewModel,
    private val onDone: () -> Unit,
    private val note: MutableState<String>,
    private val quote: State<Quote?>,
    private val total: Double,
    private val keepSaved: MutableState<Boolean>,
    private val profile: State<Profile?>
) : Function0<kotlin.Unit> {
    override operator fun invoke() {
        // يمنع النقر المتكرر/الطلبات المزدوجة.
        if (submitting.value) return
        
        // Requires every field and a non-empty cart. phone2 is optional: empty passes, but a non-empty
        // phone2 must be a valid phone.
        if (((((name.value.isBlank() || !isValidEgPhone(phone1)) || ((phone2.isNotEmpty() && !isValidEgPhone(phone2)) || gov.value == null)) || city.value == null) || address.value.isBlank()) || cart.value.isEmpty()) {
            // Turning showErrors on lets field-level error composables such as CheckoutPhone1Error
            // start rendering their messages.
            showErrors.value = true
            // showSnackbar is a suspend function that waits until the message is dismissed, so it
            // runs in its own coroutine and the handler can return at once.
            scope.launch {
                snack.showSnackbar("كمّل البيانات المطلوبة.")
            }
            
            return
        }
        
        // This is set before launching, so a second tap that arrives while the order is in flight
        // hits the early return above.
        submitting.value = true
        scope.launch {
            try {
                val trimmedName = name.value.trim()
                // These !! assertions rely on the validation above, which returns early when gov
                // or city is null.
                val selectedGov = gov.value!!
                val selectedCity = city.value!!
                val trimmedAddress = address.value.trim()
                val trimmedNote = note.value.trim()
                val q = quote.value
                // الكوبون يُرسل فقط لو العرض محسوب على نفس الإجمالي وفيه خصم فعلي
                val coupon = (if (q != null && q.forTotal == total && q.discount > 0.0) q else null)?.appliedCoupon ?: ""
                val orderRequest = OrderRequest(trimmedName, phone1, phone2, selectedGov.idStr, selectedCity.idStr, trimmedAddress, trimmedNote, coupon, cart.value.map { OrderItem(it.productId, it.qty) }, vm.deviceId())
                
                // If placeOrder throws, none of the saving, tracking or cart clearing below runs,
                // and control jumps to the catch block.
                val result = vm.placeOrder(orderRequest)
                if (keepSaved.value) {
                    val json = buildJsonObject {
                        put("name", kotlinx.serialization.json.JsonPrimitive(
                            value = name.value.trim()
                        ))
                        put("phone1", kotlinx.serialization.json.JsonPrimitive(
                            value = phone1
                        ))
                        put("phone2", kotlinx.serialization.json.JsonPrimitive(
                            value = phone2
                        ))
                        put("gov", kotlinx.serialization.json.JsonPrimitive(
                            value = gov.value!!.idStr
                        ))
                        put("city", kotlinx.serialization.json.JsonPrimitive(
                            value = city.value!!.idStr
                        ))
                        put("address", kotlinx.serialization.json.JsonPrimitive(
                            value = address.value.trim()
                        ))
                        // owner holds the loaded profile's id, or an empty string when no profile
                        // is loaded.
                        put("owner", kotlinx.serialization.json.JsonPrimitive(
                            value = (profile.value?.id ?: "")
                        ))
                    }
                    vm.saveCheckout(json);
                } else {
                    vm.clearCheckout();
                }
                
                // The track value joins shortId and phone1 with a pipe. For example, shortId A1B2
                // and 01012345678 give A1B2|01012345678, and a null shortId leaves only the pipe
                // and the phone.
                vm.saveTrack((result.shortId ?: "") + "|" + phone1)
                vm.lastTrackInput.value = (result.shortId ?: "") + "|" + phone1
                vm.orderPlaced(result, phone1)
                vm.linkPhoneToToken(phone1)
                vm.recoverCart()
                vm.clearCart()
                vm.quote.value = null
                vm.couponCode.value = ""
                onDone.invoke()
            } catch (e: Exception) {
                snack.showSnackbar(e.message ?: "حصلت مشكلة.")
                // This runs after showSnackbar returns, so submitting stays true until the error
                // message is dismissed, and only then can another submit go through.
                submitting.value = false
            }
        }
    }
}
