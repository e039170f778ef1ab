/*
 * Wraps a list of library Item entries as the episodes.
 */
package com.velmevik.main.dto

import com.velmevik.main.managers.library.objects.Item

data class SeasonsEpisodesItem(val episodes: List<Item>)
