/*
 * Sends the deletion request and stores either a fixed confirmation text or errMsg's text in msg.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal suspend fun profileRequestDeletion(vm: AppViewModel, msg: MutableState<String?>) {
    msg.value = try { vm.requestDeletion(); "طلب الحذف اتسجل" } catch (e: Exception) { errMsg(e) }
}
