package com.velmevik.main.dto

/**
 * A row of RecentFilms; progress is 0..1 of duration, videoTime the position in ms.
 */
data class RecentFilmItem(
    var id: Int,
    var title: String,
    var url: String,
    var poster: String,
    var streamUrl: String,
    var length: String,
    var text: String,
    var seasonNum: Int,
    var episodeNum: Int,
    var duration: Long,
    var progress: Float,
    var viewed: Boolean,
    var updatedAt: Long,
    var age: String,
    var locale: String,
    var dtMs: Long,
    var videoTime: Long)
