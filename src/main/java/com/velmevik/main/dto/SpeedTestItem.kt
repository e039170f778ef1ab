/*
 * Speed-test settings: a list of server URLs, plus the cdn, schema, download path and URL strings.
 */
package com.velmevik.main.dto

data class SpeedTestItem(
    val serverUrls: List<SpeedTestUrlItem>,
    val cdn: String,
    val schema: String,
    val downloadPath: String,
    val resultUrl: String,
    val setServerURL: String)
