/*
 * Another no-argument callback object that performs no action when invoked.
 */
package com.drarerel.store

private data object AboutScreenLambda2 : Function0<Unit> {
    override fun invoke(): Unit { /* no-op */ }
}
