/*
 * Keeps a single row-content lambda that shows one line of text in the default Text style, created
 * once and read back through its getter.
 */
package com.drarerel.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Stable composable wrappers for normal Compose lambdas. */
object ComposableSingletonsCommon {
/**
 * The RowScope argument is accepted but never used inside the block.
 */
@JvmField
var lambda_1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1765052885, false, @Composable { scope: RowScope ->
        Text("حاول تاني")
      }) as Function3<RowScope, Composer, Int, Unit>
internal fun getLambda_1(): Function3<RowScope, Composer, Int, Unit> = lambda_1
}
