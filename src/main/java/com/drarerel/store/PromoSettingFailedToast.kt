/*
 * Result callback that shows a short toast only when ok is false; a true result does nothing.
 */
package com.drarerel.store

import android.content.Context
import android.widget.Toast

internal class PromoSettingFailedToast(
    private val ctx: Context,
) : Function1<Boolean, Unit> {
    override fun invoke(ok: Boolean) {
        if (!ok) {
            Toast.makeText(ctx, "تعذر تغيير الإعداد. حاول تاني.", Toast.LENGTH_SHORT).show()
        }
    }
}
