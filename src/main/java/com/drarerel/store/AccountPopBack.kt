/*
 * A no-argument callback that pops the top back-stack entry and discards popBackStack's Boolean
 * result.
 */
package com.drarerel.store

import androidx.navigation.NavHostController

private class AccountPopBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
