/*
 * Works out the VOD end-card layout. Off the phone layer it returns the TV shape and shows an
 * icon. On phones it reads card dimensions, converts them to whole dp and builds a
 * MessageCardShape that includes whether two buttons fit side by side. The card width itself comes
 * from MobileTabletLayout, using the phone width dimension or the given TV width.
 */
package com.velmevik.ui.mobile.library

import android.content.res.Resources
import com.velmevik.R
import com.velmevik.ui.activities.base.MessageCardShape
import com.velmevik.ui.mobile.MobileTabletLayout
import com.velmevik.ui.mobile.MobileUi
import kotlin.jvm.JvmStatic

object MobileVodEndCard {

    const val PAIR = 2

    @JvmStatic
    fun phone(resources: Resources): Boolean {
        return MobileUi.isPhoneLayer(resources.configuration)
    }

    @JvmStatic
    fun cardShape(resources: Resources, buttons: Int, cardWidthDp: Int): MessageCardShape {
        if (!phone(resources)) return MessageCardShape.TV
        val pad = dp(resources, R.dimen.anyplayer2_mobile_vod_end_card_pad)
        // Example: a 320 dp card with 16 dp padding leaves 288 dp for content.
        val contentWidth = contentWidthDp(cardWidthDp, pad)
        val buttonWidth = dp(resources, R.dimen.anyplayer2_mobile_vod_end_btn_w)
        val buttonGap = dp(resources, R.dimen.anyplayer2_mobile_vod_end_btn_gap)
        return MessageCardShape(
            pad,
            dp(resources, R.dimen.anyplayer2_mobile_vod_end_btn_h),
            buttonGap,
            pairFits(buttons, contentWidth, buttonWidth, buttonGap),
            dp(resources, R.dimen.anyplayer2_mobile_vod_end_countdown_gap),
            dp(resources, R.dimen.anyplayer2_mobile_vod_end_title_top)
        )
    }

    @JvmStatic
    fun cardWidthDp(resources: Resources, tvWidthDp: Int): Int =
        cardWidthDp(
            phone(resources),
            MobileTabletLayout.isTablet(resources.configuration),
            (resources.getDimension(R.dimen.anyplayer2_mobile_vod_end_card_w) / resources.displayMetrics.density).toInt(),
            tvWidthDp
        )

    @JvmStatic
    fun cardWidthDp(
        phone: Boolean,
        tablet: Boolean,
        phoneWidthDp: Int,
        tvWidthDp: Int
    ): Int = MobileTabletLayout.dialogCardWidthDp(phone, tablet, phoneWidthDp, tvWidthDp)

    @JvmStatic
    fun showsIcon(resources: Resources): Boolean {
        return !phone(resources)
    }

    @JvmStatic
    fun contentWidthDp(cardWidthDp: Int, padDp: Int): Int =
        cardWidthDp - padDp * 2

    @JvmStatic
    fun pairFits(
        buttons: Int,
        contentWidthDp: Int,
        buttonWidthDp: Int,
        gapDp: Int
    ): Boolean =
        buttons == PAIR && contentWidthDp >= buttonWidthDp * PAIR + gapDp

    /**
     * Dividing pixels by density and truncating toward zero means fractional dp are dropped; for
     * example, 45 px at density 2 gives 22.
     */
    private fun dp(resources: Resources, id: Int): Int =
        (resources.getDimension(id) / resources.displayMetrics.density).toInt()
}
