/*
 * Three strings, a title, a server and a cdn, compared by value.
 */
package com.velmevik.main.dto

data class ServerUpdatingItem(val title: String, val server: String, val cdn: String)
