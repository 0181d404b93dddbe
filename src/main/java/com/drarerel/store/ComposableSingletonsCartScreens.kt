package com.drarerel.store

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/** Stable composable wrappers for normal Compose lambdas. */
object ComposableSingletonsCartScreens {
/**
 * A public mutable field whose getter returns this same field, so reassigning it changes the
 * content for every later reader. The integer is this lambda's group key. Every lambda in these
 * objects has a different key. The false flag turns off recomposition tracking for the block.
 * rowSlot adds a RowScope receiver to the Composer and change-flags Int, which fits a
 * row content slot. The text stays on one line and ends in an ellipsis when too long.
 */
@JvmField
var paymentOptionsLabel: Function3<RowScope, Composer, Int, Unit> =
      rowSlot(composableLambdaInstance(-811073102, false, @Composable {
        Text(
          "خيارات الدفع",
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }))
/**
 * Hands back the field itself, so it reflects any reassignment of paymentOptionsLabel.
 */
internal fun getPaymentOptionsLabel(): Function3<RowScope, Composer, Int, Unit> = paymentOptionsLabel
/**
 * Same text and style as lambda_4 but under its own key, so each keeps its own group. Editing one
 * leaves the other unchanged.
 */
@JvmField
var cancelLabel: Function3<RowScope, Composer, Int, Unit> =
      rowSlot(composableLambdaInstance(1352543472, false, @Composable {
        Text(
          "إلغاء",
          style = MaterialTheme.typography.labelLarge.copy(
            fontWeight = FontWeight.ExtraBold,
            fontSize =14.sp,
            letterSpacing = 0.4.sp,
          ),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }))
internal fun getCancelLabel(): Function3<RowScope, Composer, Int, Unit> = cancelLabel
@JvmField
var lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1984398197, false, @Composable {
        Text("", maxLines =
            1)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_3(): Function2<Composer, Int, Unit> = lambda_3
/**
 * Duplicate of cancelLabel with a different key. Keep both in step if the cancel label or its style
 * changes.
 */
@JvmField
var lambda_4: Function3<RowScope, Composer, Int, Unit> =
      rowSlot(composableLambdaInstance(80965132, false, @Composable {
        Text(
          "إلغاء",
          style = MaterialTheme.typography.labelLarge.copy(
            fontWeight = FontWeight.ExtraBold,
            fontSize =14.sp,
            letterSpacing = 0.4.sp,
          ),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }))
internal fun getLambda_4(): Function3<RowScope, Composer, Int, Unit> = lambda_4
@JvmField
var lambda_5: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1796433438, false, @Composable {
        Text("", maxLines =
            1)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_5(): Function2<Composer, Int, Unit> = lambda_5
@JvmField
var lambda_6: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1713101020, false, @Composable {
        Text("", maxLines =
            1)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_6(): Function2<Composer, Int, Unit> = lambda_6
@JvmField
var lambda_7: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1043442751, false, @Composable {
        Text("", maxLines =
            1)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_7(): Function2<Composer, Int, Unit> = lambda_7
@JvmField
var lambda_8: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1712557825, false, @Composable {
        Text("", maxLines =
            1)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_8(): Function2<Composer, Int, Unit> = lambda_8
@JvmField
var lambda_9: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2082457108, false, @Composable {
        Text("", maxLines =
            1)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_9(): Function2<Composer, Int, Unit> = lambda_9
@JvmField
var lambda_10: Function2<Composer, Int, Unit> =
      composableLambdaInstance(10786467, false, @Composable {
        Text("", maxLines =
            1)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_10(): Function2<Composer, Int, Unit> = lambda_10
@JvmField
var lambda_11: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-349673244, false, @Composable {
        Text("", maxLines =
            1)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_11(): Function2<Composer, Int, Unit> = lambda_11
@JvmField
var lambda_12: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-710132955, false, @Composable {
        Text("", maxLines =
            1)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_12(): Function2<Composer, Int, Unit> = lambda_12
@JvmField
var lambda_13: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1070592666, false, @Composable {
        Text("", maxLines =
            1)
      }) as Function2<Composer, Int, Unit>
internal fun getLambda_13(): Function2<Composer, Int, Unit> = lambda_13
/**
 * itemCountLabel to deliveryLabel and expoTokenLabel share this label style: 10sp, 0.6sp letter spacing, Bold,
 * and ink at 60% opacity (alpha 0.6f). Change them together to keep the labels matching. No
 * overflow is given, so the default Clip cuts long text at the edge with no ellipsis.
 */
@JvmField
var itemCountLabel: Function3<RowScope, Composer, Int, Unit> =
      rowSlot(composableLambdaInstance(-504342687, false, @Composable {
        Text(
          "عدد المنتجات",
          style = MaterialTheme.typography.labelMedium.copy(
            fontSize =10.sp,
            letterSpacing = 0.6.sp,
            fontWeight = FontWeight.Bold,
          ),
          color = ink.copy(alpha = 0.6f),
          maxLines = 1,
        )
      }))
internal fun getItemCountLabel(): Function3<RowScope, Composer, Int, Unit> = itemCountLabel
@JvmField
var totalLabel: Function3<RowScope, Composer, Int, Unit> =
      rowSlot(composableLambdaInstance(147378847, false, @Composable {
        Text(
          "الإجمالي",
          style = MaterialTheme.typography.labelMedium.copy(
            fontSize =10.sp,
            letterSpacing = 0.6.sp,
            fontWeight = FontWeight.Bold,
          ),
          color = ink.copy(alpha = 0.6f),
          maxLines = 1,
        )
      }))
internal fun getTotalLabel(): Function3<RowScope, Composer, Int, Unit> = totalLabel
@JvmField
var afterDiscountLabel: Function3<RowScope, Composer, Int, Unit> =
      rowSlot(composableLambdaInstance(-163058350, false, @Composable {
        Text(
          "بعد الخصم",
          style = MaterialTheme.typography.labelMedium.copy(
            fontSize =10.sp,
            letterSpacing = 0.6.sp,
            fontWeight = FontWeight.Bold,
          ),
          color = ink.copy(alpha = 0.6f),
          maxLines = 1,
        )
      }))
internal fun getAfterDiscountLabel(): Function3<RowScope, Composer, Int, Unit> = afterDiscountLabel
@JvmField
var deliveryLabel: Function3<RowScope, Composer, Int, Unit> =
      rowSlot(composableLambdaInstance(417776534, false, @Composable {
        Text(
          "التوصيل",
          style = MaterialTheme.typography.labelMedium.copy(
            fontSize =10.sp,
            letterSpacing = 0.6.sp,
            fontWeight = FontWeight.Bold,
          ),
          color = ink.copy(alpha = 0.6f),
          maxLines = 1,
        )
      }))
internal fun getDeliveryLabel(): Function3<RowScope, Composer, Int, Unit> = deliveryLabel
/**
 * Function2 has no RowScope receiver, so this fits a plain composable slot rather than a row. It
 * uses full-strength ink at 15sp ExtraBold, which sets it above the faded 10sp labels.
 */
@JvmField
var expoPushTitle: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1236012974, false, @Composable {
        Text(
          "إشعار دفع Expo",
          style = MaterialTheme.typography.titleMedium.copy(
            fontWeight = FontWeight.ExtraBold,
            fontSize =15.sp,
          ),
          color = ink,
          maxLines = 1,
        )
      }) as Function2<Composer, Int, Unit>
internal fun getExpoPushTitle(): Function2<Composer, Int, Unit> = expoPushTitle
/**
 * Same faded label style as itemCountLabel to deliveryLabel, but in Function2 form so it can sit outside a
 * row.
 */
@JvmField
var expoTokenLabel: Function2<Composer, Int, Unit> =
      composableLambdaInstance(146490313, false, @Composable {
        Text(
          "Expo Token",
          style = MaterialTheme.typography.labelMedium.copy(
            fontSize =10.sp,
            letterSpacing = 0.6.sp,
            fontWeight = FontWeight.Bold,
          ),
          color = ink.copy(alpha = 0.6f),
          maxLines = 1,
        )
      }) as Function2<Composer, Int, Unit>
internal fun getExpoTokenLabel(): Function2<Composer, Int, Unit> = expoTokenLabel
/**
 * Uses the labelLarge button style of cancelLabel and lambda_4: 14sp, ExtraBold, 0.4sp spacing. The
 * text is cut with an ellipsis when it does not fit on one line.
 */
@JvmField
var showProductsLabel: Function3<RowScope, Composer, Int, Unit> =
      rowSlot(composableLambdaInstance(-1538822146, false, @Composable {
        Text(
          "عرض المنتجات",
          style = MaterialTheme.typography.labelLarge.copy(
            fontWeight = FontWeight.ExtraBold,
            fontSize =14.sp,
            letterSpacing = 0.4.sp,
          ),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }))
internal fun getShowProductsLabel(): Function3<RowScope, Composer, Int, Unit> = showProductsLabel
}

/**
 * Row-content form of a label lambda: the RowScope is not used, the label runs as a two-argument
 * composable lambda. (A cast of the lambda to Function3 fails at runtime: a composable lambda
 * reports arity 2 to Kotlin's function-type cast check.)
 */
private fun rowSlot(l: ComposableLambda): Function3<RowScope, Composer, Int, Unit> = { _, c, changed -> l(c, changed) }
