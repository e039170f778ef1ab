/*
 * One speed-test server entry: title, server, url and a hidden flag.
 */
package com.velmevik.main.dto

data class SpeedTestUrlItem(val title: String, val server: String, val url: String, val hidden: Boolean)
