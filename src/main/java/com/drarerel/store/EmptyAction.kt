/*
 * A no-argument callback that does nothing when invoked.
 */
package com.drarerel.store

internal class EmptyAction : () -> Unit { override fun invoke() {} }
