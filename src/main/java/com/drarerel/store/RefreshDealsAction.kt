/*
 * A no-argument callback that forwards to the view model's refreshDeals.
 */
package com.drarerel.store

internal class RefreshDealsAction(private val vm: AppViewModel) : () -> Unit { override fun invoke() = vm.refreshDeals() }
