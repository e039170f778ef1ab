/*
 * Maps generic string resource ids to mobile-specific ones in a single lookup; any id with no
 * mobile counterpart is returned unchanged, so callers can pass every id through it.
 */
package com.velmevik.ui.mobile

import com.velmevik.R

/**
 * 把通用字符串资源映射为移动端专用文案；没有对应移动端文案的资源返回原值。
 */
object MobileWording {

    @JvmStatic
    fun res(boxRes: Int): Int = when (boxRes) {
        R.string.anyplayer2_lists_offline -> R.string.anyplayer2_mobile_lists_offline
        R.string.anyplayer2_lists_about_card_note -> R.string.anyplayer2_mobile_lists_about_card_note
        R.string.anyplayer2_lists_server_error -> R.string.anyplayer2_mobile_lists_server_error

        // The mobile id here is named after time rather than the source key.
        R.string.anyplayer2_ntp_sync_exact -> R.string.anyplayer2_mobile_time_exact

        R.string.anyplayer2_playback_hint_codec -> R.string.anyplayer2_mobile_playback_hint_codec

        R.string.anyplayer2_theme_motion_hint -> R.string.anyplayer2_mobile_theme_motion_hint

        else -> boxRes
    }
}
