/*
 * Shows a settings screen for pairing a web editor. If the account is already linked, it shows a
 * fixed account-lists address; otherwise it starts a session whose state updates redraw the view
 * and set the address the browser button opens. renew closes any earlier session before rebuilding
 * this state, and the view can call it again. onDestroyView disposes the view and closes the
 * session, and late state updates are then ignored.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.velmevik.R
import com.velmevik.main.Utils
import com.velmevik.main.account.AccountSync
import com.velmevik.main.webeditor.AndroidWebEditorCollectionBackend
import com.velmevik.main.webeditor.AndroidWebEditorSourceBackend
import com.velmevik.main.webeditor.WebEditorSourcesSession
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.base.TextEntryScreen
import com.velmevik.ui.mobile.MobileOverlayScreen

class SettingsWebEditorFragment: BaseFragment(), MobileOverlayScreen, TextEntryScreen {
  private companion object {
    const val ACCOUNT_LISTS_URL = "https://v2.mediaapp.example/account/?open=lists"
  }

  private var panel: SettingsWebEditorView? = null
  private var session: WebEditorSourcesSession? = null
  /**
   * Address that openBrowser opens; while it is null, tapping does nothing.
   */
  private var pairingUrl: String? = null

  /**
   * Takes the change callback and returns a session that has not been started yet, because renew
   * starts it. Because this is an internal var, code in the same module can replace it.
   */
  internal var sessionFactory: (((WebEditorSourcesSession.ViewState) -> Unit) -> WebEditorSourcesSession) =
    { changed ->
      val source = AndroidWebEditorSourceBackend()
      WebEditorSourcesSession(
        backend = source,
        locale = Utils.getLanguage2(),
        // Device maker and model, skipping blank and repeated parts.
        deviceName = listOf(Build.MANUFACTURER, Build.MODEL)
          .filter { it.isNotBlank() }
          .distinct()
          .joinToString(" ")
          .take(80),
        changed = changed,
        collection = AndroidWebEditorCollectionBackend()
      )
    }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View {
    return SettingsWebEditorView(
      inflater.context,
      ::renew,
      { back() },
      ::openBrowser
    ).also { v ->
      panel = v
      // Pads the view by the system bars and display cutout, and returns the insets unconsumed.
      ViewCompat.setOnApplyWindowInsetsListener(v) { target, windowInsets ->
        val bars = windowInsets.getInsets(
          WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        target.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        windowInsets
      }
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Asks for insets to be dispatched so the listener pads the newly attached view.
    ViewCompat.requestApplyInsets(view)

    renew()
  }

  /**
   * Always reports the key as handled after going back.
   */
  override fun onBackKeyEvent(): Boolean {
    back()
    return true
  }

  private fun renew() {
    // Closes the previous session first so only one session ever feeds the panel.
    session?.close()
    val p = panel ?: return
    // Cleared so that the address from an earlier session is not opened.
    pairingUrl = null

    if (AccountSync.isLinked()) {
      pairingUrl = ACCOUNT_LISTS_URL
      p.renderAccount(ACCOUNT_LISTS_URL)
      return
    }

    val createdSession = sessionFactory { state ->
      // Ignore callbacks that arrive after teardown, so closed views are never mutated.
      if (panel === p && isAdded) {
        pairingUrl = state.pairingUrl
        p.render(state)
      }
    }
    createdSession.start()
    session = createdSession
  }

  private fun openBrowser() {
    val url = pairingUrl ?: return
    try {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
      Toast.makeText(
        requireContext(),
        getStringUI(R.string.niceplayer_web_editor_browser_missing),
        Toast.LENGTH_LONG
      ).show()
    }
  }

  override fun consumeSystemBack(): Boolean {
    return false
  }

  override fun onDestroyView() {
    panel?.dispose()
    panel = null
    pairingUrl = null
    // The finally block still clears the session and calls super if close throws.
    try {
      session?.close()
    } finally {
      session = null
      super.onDestroyView()
    }
  }
}
