/*
 * A no-argument callback that pops the top back-stack entry and ignores the Boolean result.
 */
package com.drarerel.store

import androidx.navigation.NavHostController

private class InvitePopBack(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
