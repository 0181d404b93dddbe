/*
 * Holds a store product decoded by kotlinx.serialization, with snake_case keys mapped and absent
 * fields defaulted, plus derived availability, discount and stock flags.
 */
package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val id: String,
    val name: String = "",
    val description: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    val images: List<String> = emptyList(),
    val faqs: List<Faq> = emptyList(),
    @SerialName("selling_price") val sellingPrice: Double = 0.0,
    @SerialName("suggested_price") val suggestedPrice: Double? = null,
    val stock: Int = 0,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("safka_is_active") val safkaIsActive: Boolean = true,
    @SerialName("sold_count") val soldCount: Int = 0
) {
    /** Orderable: in stock, Safka enabled and the product active */
    val available: Boolean get() = stock > 0 && safkaIsActive && isActive

    /**
     * A null suggested price counts as 0.0, so it yields no discount.
     */
    val hasDiscount: Boolean get() = (suggestedPrice ?: 0.0) > sellingPrice

    /**
     * True only for stock 1 to 9, since available already requires stock above zero.
     */
    val lowStock: Boolean get() = available && stock < 10
}
