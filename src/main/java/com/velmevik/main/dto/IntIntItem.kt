/*
 * Mutable pair of two Int values, compared and copied by value.
 */
package com.velmevik.main.dto

data class IntIntItem(var i1: Int, var i2: Int)
