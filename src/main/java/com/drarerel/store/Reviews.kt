package com.drarerel.store

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf

/**
 * The default is a no-op, so reading this outside a provider does nothing rather than failing.
 */
val LocalQueueSummary = compositionLocalOf<(String) -> Unit> { {} }

/**
 * The default is an empty map, so a lookup outside a provider finds no summary.
 */
val LocalSummaries = compositionLocalOf<Map<String, RvSummary>> { emptyMap() }

private suspend fun submitReviewAndReport(
    vm: AppViewModel, item: RvItem, rating: MutableIntState, comment: MutableState<String>,
    msg: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        // Only the exact state "approved" gets the published message; any other value gets the
        // after-approval message.
        val state = vm.submitReview(item, rating.intValue, comment.value)
        msg.value = if (state == "approved") "تقييمك اتنشر. شكراً!"
        else "تقييمك اتسجل وهيظهر بعد الموافقة عليه. شكراً!"
    } catch (e: Exception) { msg.value = (e as? ApiException)?.message ?: "حصلت مشكلة. حاول تاني." }
    // Reached after both success and a caught failure, so the busy flag never stays set after an
    // error.
    busy.value = false
}
