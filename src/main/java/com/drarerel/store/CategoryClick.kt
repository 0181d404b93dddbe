package com.drarerel.store

/**
 * Category card click: forwards the category id to [onCategory].
 */
class CategoryClick(private val onCategory: (String) -> Unit, private val category: Category) : () -> Unit {
    /**
     * Passes only the category id, not the whole Category object.
     */
    override fun invoke() = onCategory(category.id)
}
