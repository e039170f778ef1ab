/*
 * A sort option: name, value and reverse strings, compared by value.
 */
package com.velmevik.main.dto

data class SortingItem(val name: String, val value: String, val reverse: String)
