/*
 * No-argument callback whose invocation does nothing, for places needing a handler.
 */
package com.drarerel.store

internal object ChatScreenNoOp : () -> Unit {
    override operator fun invoke() {}
}
