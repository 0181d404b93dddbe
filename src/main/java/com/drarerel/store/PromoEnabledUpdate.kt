package com.drarerel.store

/**
 * يحدّث كتم إشعارات العروض على الخادم، ولا تُحفظ الحالة محليًا ولا تُحدَّث
 * إلا بعد نجاح التحديث؛ ثم يُبلَّغ المستدعي بالنتيجة.
 */
internal object PromoEnabledUpdate {
    suspend fun run(enabled: Boolean, model: AppViewModel, done: (Boolean) -> Unit) {
        val muted = !enabled
        // A thrown error counts as not sent, so local state stays unchanged and done receives
        // false.
        val sent = runCatching { Api.setPushMuted(model.push.token(), muted) }.getOrDefault(false)
        if (sent) {
            model.local.savePromoMuted(muted)
            model._promoMuted.value = muted
        }
        done(sent)
    }
}
