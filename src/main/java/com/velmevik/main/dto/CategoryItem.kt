/*
 * Mutable value holder for a category, whose id, name and type are all strings.
 */
package com.velmevik.main.dto

data class CategoryItem(
    var id: String,
    var name: String,
    var type: String
)
