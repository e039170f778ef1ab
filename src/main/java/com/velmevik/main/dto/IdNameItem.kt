/*
 * Pairs a mutable integer id with a name, compared by value.
 */
package com.velmevik.main.dto

data class IdNameItem(var id: Int, var name: String)
