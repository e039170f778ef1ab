/*
 * Holds a width and a height as integers, compared by value.
 */
package com.velmevik.main.dto

data class DisplayMetricsItem(val width: Int, val height: Int)
