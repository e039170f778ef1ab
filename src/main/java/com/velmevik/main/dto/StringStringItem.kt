/*
 * A mutable pair of two strings, compared by value.
 */
package com.velmevik.main.dto

data class StringStringItem(var s1: String, var s2: String)
