/*
 * Keeps the category list as JSON under "categories" in the "Storage" preferences.
 */
package br.cdn.tv.br.stbnative.data.repository

import android.content.Context
import br.cdn.tv.br.stbnative.presentation.channel.data.Categories
import com.google.gson.Gson

/**
 * The stored category list, in the "Storage" preferences.
 */
class CategoryRepository(context: Context) {
    private val preferences = context.getSharedPreferences("Storage", Context.MODE_PRIVATE)

    fun deleteAll() {
        // apply writes in the background, so a read right after may still see the old value.
        preferences.edit().remove("categories").apply()
    }

    fun saveAllCategories(categories: List<Categories>) {
        // Overwrites any earlier list in full.
        preferences.edit().putString("categories", Gson().toJson(categories)).apply()
    }
}
