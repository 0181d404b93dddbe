package com.drarerel.store

/**
 * Refresh action for the home screen: asks the view model to reload home data.
 */
class RefreshHome(private val vm: AppViewModel) : () -> Unit {
    /**
     * Every invocation calls refreshHome, so repeated taps each request a reload.
     */
    override fun invoke() {
        vm.refreshHome()
    }
}
