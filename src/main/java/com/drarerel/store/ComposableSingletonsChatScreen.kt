/*
 * Holds two icon-only composable lambdas as mutable fields, each built once with its own group key
 * and read back through a getter that returns whatever the field holds at the time of the call.
 */
package com.drarerel.store

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

/** Stable composable wrappers for normal Compose lambdas. */
object ComposableSingletonsChatScreen {
@JvmField
var lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1968063683, false, @Composable {
        // The auto-mirrored arrow flips direction in right-to-left layouts, and the ink tint
        // matches the color used for the cart labels.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع",
            tint = ink)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_1(): Function2<Composer, Int, Unit> = lambda_1
@JvmField
var lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2033624065, false, @Composable {
        // Send is also auto-mirrored, but it is tinted white rather than ink, unlike the back
        // arrow above.
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "إرسال",
            tint = Color.White)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_2(): Function2<Composer, Int, Unit> = lambda_2
}
