/*
 * Mutable state for one filter option: name, optional value, position, checked and selected flags,
 * a data type code and an optional Bitmap.
 */
package com.velmevik.main.dto

import android.graphics.Bitmap

data class FilterItem(
    var name: String,
    var value: String?,
    var reverse: Boolean,
    var pos: Int,
    var isChecked: Boolean,
    var isSelected: Boolean,
    var typeData: Int,
    var flag: Bitmap?
)
