/*
 * A string callback that ignores its argument and does nothing.
 */
package com.drarerel.store

internal class EmptyStringConsumer : (String) -> Unit { override fun invoke(s: String) {} }
