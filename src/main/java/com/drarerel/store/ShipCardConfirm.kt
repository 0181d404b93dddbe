package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class ShipCardConfirm(
    private val vm: AppViewModel,
    private val g: MutableState<ShippingRate?>,
    private val c: MutableState<City?>,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val gv = g.value
        val cv = c.value
        // Confirm does nothing until both governorate and city are chosen; the dialog stays open.
        if (gv != null && cv != null) {
            vm.setShip(gv.idStr, cv.idStr)
            open.value = false
        }
    }
}
