/*
 * Callback that passes each boolean switch value straight to Analytics.setEnabled.
 */
package com.drarerel.store

internal data object AnalyticsSwitchChanged : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        Analytics.setEnabled(enabled)
    }
}
