/*
 * A third no-argument callback object that ignores its invocation entirely.
 */
package com.drarerel.store

private data object AboutScreenLambda3 : Function0<Unit> {
    override fun invoke(): Unit { /* no-op */ }
}
