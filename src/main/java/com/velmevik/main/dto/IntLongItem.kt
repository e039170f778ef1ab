/*
 * Mutable pair of an Int and a Long, compared by value.
 */
package com.velmevik.main.dto

data class IntLongItem(var i: Int, var l: Long)
