/*
 * Groups three program-guide URL strings: live, full listing, and by-time lookup.
 */
package com.velmevik.main.dto

data class EpgItem(
    var tvProgramsLiveUrl: String,
    var tvProgramsUrl: String,
    var tvProgramsByTimeUrl: String)
