/*
 * Pairs a season number with an episode number, compared by value.
 */
package com.velmevik.main.dto

data class SeasonEpisodeItem(val season: Int, val episode: Int)
