/*
 * Derives the empty-list hint title: a title comes back only when the active list is known, has no
 * channels and has a non-blank title.
 */
package com.velmevik.main.channellists

import kotlin.jvm.JvmStatic

/** 根据 ActiveListMembership 给出的提示文本。*/
object EmptyActiveListHint {
    /**
     * 当活动列表已知且为空时返回列表标题；标题为空白或其他情况返回 null。
     */
    @JvmStatic
    fun titleOf(active: ActiveListMembership): String? {
        val known = active.list ?: return null
        if (known.channelIds.isNotEmpty()) return null
        return known.title.ifBlank { null }
    }
}
