/*
 * Callback object with no arguments whose invocation does nothing.
 */
package com.drarerel.store

private data object AboutScreenLambda1 : Function0<Unit> {
    override fun invoke(): Unit { /* no-op */ }
}
