package com.velmevik.ui.activities.main.library

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View

import com.velmevik.R
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment

import kotlin.jvm.JvmStatic

/**
 * Mark dialog for a library tile: the tile title, a state block, then the buttons from
 * [LibraryTileMenus.marks]. The chosen action is handed to the [ILibraryMarkCallback] given to
 * [newInstance] once the dialog is dismissed; dismissing without a choice reports [ACTION_CANCEL].
 */
class LibraryMarkDlgFragment : AnyPlayer2MessageDlgFragment() {

	override fun icon(): Int = R.drawable.ic_anyplayer2_check
	override fun title() = LibraryMarkWording.title(type, title)
	override fun text() = LibraryMarkWording.state(state, resumeMs, durationMs,
		LibraryMarkWording.texts(::getStringUI))
	override fun hint() = listOf(
		getStringUI(R.string.anyplayer2_library_hint_nav_column),
		getStringUI(R.string.anyplayer2_library_hint_ok_apply),
		getStringUI(R.string.anyplayer2_library_hint_back_cancel)
	).joinToString(" " + getStringUI(R.string.anyplayer2_hint_separator) + " ")
	override fun buttons() = LibraryTileMenus.marks(state).map { mark ->
		Btn(getStringUI(LibraryTileMenus.label(mark))) { answer(Companion.action(mark)) }
	}

	private val keyHandler = Handler(Looper.getMainLooper())
	/** Re-arm latch so a still-down OK does not hit the first button the frame the dialog opens. */
	private var centerBlocked = true
	private val unblockCenter = Runnable { centerBlocked = false }
	private var closing = false
	/**
	 * Stays ACTION_CANCEL unless answer runs, which covers any dismissal without a button.
	 */
	private var action = ACTION_CANCEL

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Reset on every view creation; OK stays blocked until 700 ms pass without a new OK press.
		centerBlocked = true
		keyHandler.postDelayed(unblockCenter, CENTER_RELEASE_GAP_MS)
	}

	// Once closing, every key is swallowed. While the latch is set, OK/ENTER is swallowed and each
	// new press restarts the latch, so a key held from before the dialog opened never fires a button.
	override fun dispatchKeyEvent(event: KeyEvent): Boolean {
		if (closing) return true
		val center = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
			event.keyCode == KeyEvent.KEYCODE_ENTER
		if (!center || !centerBlocked) return super.dispatchKeyEvent(event)
		if (event.action == KeyEvent.ACTION_DOWN) { // restart the latch on every press.
			keyHandler.removeCallbacks(unblockCenter)
			keyHandler.postDelayed(unblockCenter, CENTER_RELEASE_GAP_MS)
		}
		return true
	}

	private fun answer(chosen: Int) {
		// The first choice wins; later clicks and keys are ignored once closing is set.
		if (closing) return
		closing = true
		action = chosen
		// A pending unblock is no longer needed once closing, since dispatchKeyEvent then swallows
		// everything.
		keyHandler.removeCallbacks(unblockCenter)
		dismissAllowingStateLoss()
	}

	override fun onDismiss(dialog: DialogInterface) {
		keyHandler.removeCallbacks(unblockCenter)
		val listener = callback
		callback = null // drop the retained static, single-shot.
		super.onDismiss(dialog)
		// Reported last, with the companion id, and ACTION_CANCEL if no button was chosen.
		listener?.onLibraryMarkResult(Companion.id, action)
	}

	interface ILibraryMarkCallback {
		fun onLibraryMarkResult(id: Int, action: Int)
	}

	companion object {
		@JvmStatic
		fun action(mark: LibraryTileMenus.Mark) = when (mark) {
			LibraryTileMenus.Mark.WATCHED -> ACTION_WATCHED
			LibraryTileMenus.Mark.UNWATCHED -> ACTION_UNWATCHED
			LibraryTileMenus.Mark.CANCEL -> ACTION_CANCEL
		}

		/**
		 * Held OK repeats keep restarting the delay, so the block ends 700 ms after the last
		 * repeat.
		 */
		private const val CENTER_RELEASE_GAP_MS = 700L
		const val ACTION_CANCEL = 0
		const val ACTION_WATCHED = 1
		const val ACTION_UNWATCHED = 2

		/**
		 * These live in the companion, not the instance, so a later newInstance replaces them for
		 * any dialog still showing.
		 */
		private var id = 0
		private var title: String? = null
		private var type: String? = null
		private var state = LibraryTileState.FRESH
		private var resumeMs = 0L
		private var durationMs = 0L
		private var callback: ILibraryMarkCallback? = null

		@JvmStatic
		fun newInstance(
			id: Int,
			title: String?,
			type: String?,
			state: LibraryTileState,
			resumeMs: Long,
			durationMs: Long,
			callback: ILibraryMarkCallback?
		): LibraryMarkDlgFragment {
			this.id = id
			this.title = title
			this.type = type
			this.state = state
			this.resumeMs = resumeMs
			this.durationMs = durationMs
			this.callback = callback
			return LibraryMarkDlgFragment()
		}
	}
}
