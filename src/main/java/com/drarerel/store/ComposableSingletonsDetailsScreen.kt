/*
 * Holds five composable lambdas: a minus sign, an add icon, a violet share icon and two
 * row-content text labels, each built once with its own group key and read back through a getter.
 */
package com.drarerel.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Stable composable wrappers for normal Compose lambdas. */
object ComposableSingletonsDetailsScreen {
@JvmField
var lambda_1: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-915433759, false, @Composable {
        Text(
          "\u2212",
          fontSize = 20.sp,
        )
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_1(): Function2<Composer, Int, Unit> = lambda_1
@JvmField
var lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-680816424, false, @Composable {
        // No tint is given, so the icon takes the current content color, unlike the violet share
        // icon in lambda_3.
        Icon(Icons.Default.Add, contentDescription = "زيادة")
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_2(): Function2<Composer, Int, Unit> = lambda_2
@JvmField
var lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(650229513, false, @Composable {
        Icon(Icons.Default.Share, contentDescription = "مشاركة",
            tint = violet)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_3(): Function2<Composer, Int, Unit> = lambda_3
/**
 * The RowScope receiver is unused, and this label keeps the default text style while lambda_5 sets
 * a violet Bold style.
 */
@JvmField
var lambda_4: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-204577393, false, @Composable { scope: RowScope ->
        Text("السلة")
      }) as Function3<RowScope, Composer, Int, Unit>
internal fun getLambda_4(): Function3<RowScope, Composer, Int, Unit> = lambda_4
@JvmField
var lambda_5: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1385036365, false, @Composable { scope: RowScope ->
        Text(
          "ضيف التلاتة للسلة",
          color = violet,
          fontWeight = FontWeight.Bold,
        )
      }) as Function3<RowScope, Composer, Int, Unit>
internal fun getLambda_5(): Function3<RowScope, Composer, Int, Unit> = lambda_5
}
