/*
 * Shows the playlist route choice as one row per entry in the options list, in list order.
 * Clicking a row replaces this screen with a fresh fragment from that option's factory, under the
 * option's tag. The first row receives focus after layout, so d-pad navigation uses the rows' own
 * view focus. Back returns to the sign-in choice.
 */
package com.velmevik.ui.activities.main.home

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velmevik.R
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment

/**
 * Onboarding, the playlist route: the user's own playlist by link, from a phone (QR), from a file
 * on the device, or from a linked account.
 */
class PlaylistChoiceFragment : BaseFragment(), OnboardingSurface {

    /**
     * The icon string goes into the row's icon text view unchanged. title and hint are string
     * resource ids, open builds the target screen, and tag names the fragment transaction.
     */
    private class Option(val icon: String, val title: Int, val hint: Int, val open: () -> Fragment, val tag: String)

    /**
     * The list order sets the row order on screen. Each open is a lambda, so every click builds a
     * new fragment instead of reusing one.
     */
    private val options = listOf(
        Option("link", R.string.anyplayer2_playlist_choice_link, R.string.anyplayer2_playlist_choice_link_hint,
            { PlaylistLinkFragment() }, "PlaylistLinkFragment"),
        Option("qr_code", R.string.anyplayer2_playlist_login_phone_card_title, R.string.anyplayer2_playlist_login_qr_instruction,
            { PlaylistQrFragment() }, "PlaylistQrFragment"),
        Option("folder", R.string.niceplayer_wizard_choose_file, R.string.anyplayer2_playlist_choice_file_hint,
            { PlaylistFileFragment() }, "PlaylistFileFragment"),
        Option("person", R.string.anyplayer2_playlist_choice_account, R.string.niceplayer_account_qr_instruction,
            { AccountQrFragment() }, "AccountQrFragment"),
    )

    override fun isOnboardingSurface(): Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_playlist_choice, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        NicePlayerWizardBrand.install(view)
        val header = view.findViewById<View>(R.id.setupHeader_PlaylistChoice)
        header.findViewById<TextView>(R.id.setupHeaderStep).text = OnboardingSteps.label(OnboardingSteps.Screen.LOGIN_CHOICE)
        header.findViewById<TextView>(R.id.setupHeaderTitle).text = getStringUI(R.string.anyplayer2_playlist_choice_title)
        view.findViewById<TextView>(R.id.dpadHintTv_PlaylistChoiceFrag).text = getStringUI(R.string.anyplayer2_login_choice_dpad_cards)
        val list = view.findViewById<LinearLayout>(R.id.optionsLl_PlaylistChoiceFrag)
        options.forEach { option ->
            val row = layoutInflater.inflate(R.layout.item_anyplayer2_setup_choice, list, false)
            row.findViewById<TextView>(R.id.iconTv_AnyPlayer2SetupChoice).text = option.icon
            row.findViewById<TextView>(R.id.titleTv_AnyPlayer2SetupChoice).text = getStringUI(option.title)
            row.findViewById<TextView>(R.id.subtitleTv_AnyPlayer2SetupChoice).text = getStringUI(option.hint)
            row.setOnClickListener { changeFragment(option.open(), option.tag) }
            list.addView(row)
        }
        // Focus is requested in a posted callback so the row is laid out first. The isAdded check
        // skips it when the fragment has already left.
        list.getChildAt(0)?.let { first -> first.post { if (isAdded) first.requestFocus() } }
    }

    /** Arrows and OK move and open through the rows' own focus; Back returns to the sign-in choice. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only Back and Escape are handled here. Arrows and OK return false so the row views move
        // focus and handle clicks themselves.
        if (event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_ESCAPE) return false
        // Both the down and up events are consumed, but navigation happens only on key up, so one
        // press changes the screen once.
        if (event.action == KeyEvent.ACTION_UP) changeFragment(LoginChoiceFragment(), "LoginChoiceFragment")
        return true
    }
}
