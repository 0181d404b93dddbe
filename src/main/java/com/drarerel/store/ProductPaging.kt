package com.drarerel.store

import androidx.compose.runtime.MutableState

// «حمّل المزيد» لقائمة المنتجات: يطلب الصفحة التالية بدءاً من عدد العناصر الحالي،
// وتنتهي القائمة حين تأتي صفحة أقصر من 24 عنصراً.
internal suspend fun loadNextProductPage(
    load: suspend (Int) -> List<Product>,
    loading: MutableState<Boolean>,
    items: MutableState<List<Product>>,
    end: MutableState<Boolean>,
    error: MutableState<String?>
) {
    loading.value = true
    try {
        // The offset is the count already loaded: after two full pages of 24, load(48).
        val page = load(items.value.size)
        items.value = items.value + page
        end.value = page.size < 24
    } catch (e: Exception) {
        // On failure, items and end stay unchanged.
        error.value = e.message
    }
    loading.value = false
}
