/*
 * One log entry: pk, id, a time string and the text.
 */
package com.velmevik.main.dto

data class LogItem(val pk: Int, val id: Int, val time: String, val text: String)
