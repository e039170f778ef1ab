/*
 * A mutable pair of one string and one integer, compared by value.
 */
package com.velmevik.main.dto

data class StringIntItem(var s: String, var i: Int)
