/*
 * String callback that ignores its argument and does nothing when invoked.
 */
package com.drarerel.store

internal object ChatScreenNoOpString : (String) -> Unit {
    override operator fun invoke(value: String) {}
}
