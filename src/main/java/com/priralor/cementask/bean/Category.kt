/*
 * Holds a category's id, name and image; data class equality compares all three.
 */
package com.priralor.cementask.bean

data class Category(
    var id: Int,
    var name: String,
    var image: String
)
