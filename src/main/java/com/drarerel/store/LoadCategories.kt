/*
 * Fetches the category list from the API, letting any failure reach the caller.
 */
package com.drarerel.store

internal suspend fun loadCategories(): List<Category> = Api.categories()
