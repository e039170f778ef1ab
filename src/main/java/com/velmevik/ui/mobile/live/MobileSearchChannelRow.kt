/*
 * Fills one mobile search row from a ChannelItem by finding its child views and setting their
 * visibility, text, tint and layout margins. The logo card appears only when logos are enabled and
 * the item has an icon URL, and the Guideline offset that positions the text comes from
 * MobileChannelRowPolicy. Archive, favorite and lock marks are shown per flag and spaced by
 * markGap, and the name's end margin reserves room for however many marks are shown. The program
 * title and progress bar come from the item's live program, with a fallback text when there is
 * none.
 */
package com.velmevik.ui.mobile.live

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.dto.ChannelItem
import com.velmevik.ui.activities.main.playlist.adapters.ChannelLogoCard
import com.velmevik.ui.activities.main.settings.ChannelsView
import com.velmevik.ui.controls.imageview.ImageRView
import com.velmevik.ui.controls.progressbar.NVProgressBarShort
import com.velmevik.ui.theme.AnyPlayer2LogoCard
import com.velmevik.ui.theme.AnyPlayer2Theme

import java.util.Locale

import kotlin.jvm.JvmStatic

object MobileSearchChannelRow
{
    @JvmStatic
    fun bind( act: Activity, row: View, item: ChannelItem )
    {
        val logoFl: View = row.findViewById( R.id.logoFl_MobileChannelRow )
        val logoIv: ImageRView = row.findViewById( R.id.logoIv_MobileChannelRow )
        val contentGl: Guideline = row.findViewById( R.id.contentGl_MobileChannelRow )
        val nameTv: TextView = row.findViewById( R.id.nameTv_MobileChannelRow )
        val programTv: TextView = row.findViewById( R.id.programTv_MobileChannelRow )
        val programPb: NVProgressBarShort = row.findViewById( R.id.programPb_MobileChannelRow )
        val archiveIv: ImageView = row.findViewById( R.id.archiveIv_MobileChannelRow )
        val favoriteIv: ImageView = row.findViewById( R.id.favoriteIv_MobileChannelRow )
        val lockIv: ImageView = row.findViewById( R.id.lockIv_MobileChannelRow )

        row.findViewById< View >( R.id.programsIv_MobileChannelRow ).visibility = View.GONE
        row.findViewById< View >( R.id.numberTv_MobileChannelRow ).visibility = View.GONE
        ChannelLogoCard.apply( logoFl, act.resources,
                R.dimen.anyplayer2_mobile_live_logo_w, R.dimen.anyplayer2_mobile_live_logo_h )

        nameTv.text = item.title

        val hasLogo = !Utils.isEmpty( item.iconUrl )
        val logos = ChannelsView.logosEnabled() && hasLogo
        logoFl.visibility = if ( logos ) View.VISIBLE else View.GONE
        // The guideline is set on every bind, including when the logo is hidden, so a reused row
        // cannot keep an offset meant for an earlier item.
        contentGl.setGuidelineBegin( Utils.dpToPixels(
                MobileChannelRowPolicy.contentStartDp( ChannelsView.logosEnabled(), hasLogo )) )
        if ( logos ) {
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = act.resources.getDimension( R.dimen.anyplayer2_mobile_live_logo_radius )
            }
            AnyPlayer2LogoCard.paint( bg, item.imageFileName )
            logoFl.background = bg
            AnyPlayer2LogoCard.applyPadding( logoFl, item.imageFileName )
            Project.getProject().imageManager.putImage( item.imageFileName, logoIv,
                    ChannelLogoCard.imageWidth( act.resources, R.dimen.anyplayer2_mobile_live_logo_w ),
                    ChannelLogoCard.imageHeight( act.resources, R.dimen.anyplayer2_mobile_live_logo_w ))
        }

        // Any nonzero catchupDays, negative included, shows the archive mark.
        val archive = item.catchupDays != 0
        val favorite = item.isFavorite
        val locked = !Utils.isEmpty( item.password )
        archiveIv.visibility = if ( archive ) View.VISIBLE else View.GONE
        favoriteIv.visibility = if ( favorite ) View.VISIBLE else View.GONE
        lockIv.visibility = if ( locked ) View.VISIBLE else View.GONE
        // shown numbers the visible marks in order, so only the first one gets no start gap; with
        // favorite and lock shown but archive hidden, favorite gets index 0 and lock gets index 1
        // and the gap.
        var shown = 0
        if ( archive ) markGap( act, archiveIv, shown++ )
        if ( favorite ) markGap( act, favoriteIv, shown++ )
        if ( locked ) markGap( act, lockIv, shown++ )

        val grey = Utils.getColor( R.color.anyplayer2_live_channel_program )
        archiveIv.setColorFilter( grey )
        lockIv.setColorFilter( grey )
        favoriteIv.setColorFilter( colorFavorite )
        // The margin depends only on how many marks are shown, not which ones, so three marks
        // reserve the same room in any combination.
        val end = MobileChannelRowPolicy.nameEndMarginDp(
            MobileChannelRowPolicy.marksQty( archive, favorite, locked ))
        ( nameTv.layoutParams as ConstraintLayout.LayoutParams ).apply {
            marginEnd = Utils.dpToPixels( end )
            // Setting goneEndMargin to the same value keeps the name's end spacing when the view
            // its end is constrained to is GONE.
            goneEndMargin = marginEnd
        }
        // Assigning the params back makes the view pick up the changed margins.
        nameTv.layoutParams = nameTv.layoutParams

        val programTvV = item.tvProgramLive
        // With no live program, the row shows the no_tv_program string instead.
        programTv.text = programTvV?.title
            ?: IPTVApplication.getStringUI( R.string.no_tv_program )

        programPb.setMinRadius( 0.02f )
        programPb.setMaxRadius( 0.98f )
        programPb.setBgColor( colorStr( Utils.getColor( R.color.anyplayer2_live_channel_program_bar )))
        programPb.setProgressColor( colorStr( Utils.getColor( R.color.anyplayer2_live_channel_program_progress )))
        // INVISIBLE rather than GONE keeps the bar's space, so row height stays the same with or
        // without a program.
        programPb.visibility = if ( programTvV == null ) View.INVISIBLE else View.VISIBLE
        // A missing program gives a progress of 0 for the hidden bar.
        programPb.setProgress( programTvV?.getProgressLive() ?: 0f )
        row.setBackgroundColor( Color.TRANSPARENT )
    }

    // Clears marginStart for index 0 and uses the mark gap dimension for any later index, then
    // reassigns the params so the change is applied.
    private fun markGap( act: Activity, v: View, i: Int )
    {
        ( v.layoutParams as LinearLayout.LayoutParams ).apply {
            marginStart = if ( i == 0 ) 0
                else act.resources.getDimensionPixelSize( R.dimen.anyplayer2_mobile_live_mark_gap )
        }.let { v.layoutParams = it }
    }

    // Tint of the favorite mark
    private val colorFavorite: Int
        get() = AnyPlayer2Theme.accent()

    // Int colors are negative (alpha >= 0x80), so the 0xAARRGGBB view is required
    private fun colorStr( c: Int ): String
        = String.format( Locale.ENGLISH, "#%08X", c )
}
