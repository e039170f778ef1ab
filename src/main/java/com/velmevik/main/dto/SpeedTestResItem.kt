package com.velmevik.main.dto

/**
 * A server with its measured download (Mbit/s), jitter and ping (ms); res is the quality label.
 */
data class SpeedTestResItem(
    var title: String,
    var server: String,
    var url: String,
    var hidden: Boolean,
    var download: Float,
    var jitter: Float,
    var ping: Float,
    var res: String)
