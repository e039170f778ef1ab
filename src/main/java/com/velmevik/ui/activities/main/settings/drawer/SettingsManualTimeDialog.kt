package com.velmevik.ui.activities.main.settings.drawer

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.time.AnyPlayer2Time
import com.velmevik.main.time.NtpTime
import com.velmevik.ui.pointer.AnyPlayer2Pointer
import com.velmevik.ui.theme.AnyPlayer2Caps
import com.velmevik.ui.theme.AnyPlayer2Theme

/**
 * The manual date/time editor: a full-screen dialog over a [SettingsManualTimeView]
 * that edits a [SettingsManualTimeDraft]. Confirm applies the time, cancel or
 * Escape dismisses.
 *
 * The draft starts from the current time on a fresh open; the edits in progress,
 * the focused field and a shown error survive recreation through
 * onSaveInstanceState/onCreate below.
 */
class SettingsManualTimeDialog : DialogFragment() {
    private var form: SettingsManualTimeView? = null
    private lateinit var draft: SettingsManualTimeDraft
    private var savedFocus = 0
    private var errorRes = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        val saved = savedInstanceState?.getStringArrayList(STATE_FIELDS)
        // A saved list of the wrong length falls back to a fresh draft, because restore() would
        // throw on a count mismatch.
        draft = if (saved != null && saved.size == SettingsManualTimeDraft.Field.values().size) {
            // Restored edits from before recreation.
            SettingsManualTimeDraft.restore(saved)
        } else {
            // Fresh open: start from the current time.
            SettingsManualTimeDraft.at(AnyPlayer2Time.nowMs(), AnyPlayer2Time.zone())
        }
        // With no saved state, focus starts at index 0 and no error is shown.
        savedFocus = savedInstanceState?.getInt(STATE_FOCUS) ?: 0
        errorRes = savedInstanceState?.getInt(STATE_ERROR) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = SettingsManualTimeView(
            requireContext(),
            requireArguments().getBoolean(ARG_TOUCH),
            draft,
            { id -> IPTVApplication.getStringUI(id) },
            AnyPlayer2Theme.typeface(requireContext()),
            AnyPlayer2Theme.accent(),
            AnyPlayer2Theme.onAccent(),
            requireContext().getColor(R.color.niceplayer_settings_modal_surface),
            ::applyTime,
            ::dismiss,
        )
        form = view
        // Re-show an error that was visible before recreation.
        if (errorRes != 0) {
            view.error.text = IPTVApplication.getStringUI(errorRes)
        }
        AnyPlayer2Caps.apply(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window adds no background or dim of its own, so only the full-screen view's
            // drawing is seen.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // Copies the activity's system UI flags so opening the dialog does not change the
            // system bar state the activity set.
            window.decorView.systemUiVisibility = requireActivity().window.decorView.systemUiVisibility
        }
        // Every key reaches the pointer, including those this listener then passes on by returning
        // false.
        dialog?.setOnKeyListener { _, code, event ->
            // Report key activity to the pointer.
            AnyPlayer2Pointer.onKeyEvent(event)
            // Escape is consumed on both down and up so neither goes further; dismissing only on
            // up closes the dialog once per press.
            if (code == KeyEvent.KEYCODE_ESCAPE) {
                if (event.action == KeyEvent.ACTION_UP) dismiss()
                true
            } else false
        }
        // Runs on every start, so focus returns to the saved field after recreation or returning
        // from the background.
        form?.requestInitialFocus(savedFocus)
    }

    private fun applyTime() {
        when (SettingsManualTimeCommit.apply(
            draft,
            AnyPlayer2Time.zone(),
            NtpTime.enabled(),
            AnyPlayer2Time::setManualNow,
        )) {
            // Only APPLIED closes the dialog; the two error results keep it open with a message,
            // and any other result leaves it as it is.
            SettingsManualTimeCommit.Result.APPLIED -> dismiss()
            SettingsManualTimeCommit.Result.INVALID -> showError(R.string.niceplayer_manual_time_invalid)
            SettingsManualTimeCommit.Result.NTP_ACTIVE -> showError(R.string.niceplayer_manual_time_ntp_active)
            else -> Unit
        }
    }

    private fun showError(textRes: Int) {
        // Kept as a resource id rather than text so it can be saved and re-resolved after
        // recreation.
        errorRes = textRes
        form?.error?.text = IPTVApplication.getStringUI(textRes)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Save the draft edits (in enum order; restore() checks the count),
        // the focused field index (the last known one once detached), and the
        // error only while its text is shown.
        outState.putStringArrayList(STATE_FIELDS, ArrayList(draft.snapshot()))
        outState.putInt(STATE_FOCUS, form?.focusedIndex() ?: savedFocus)
        val shown = form?.error?.text
        outState.putInt(STATE_ERROR, if (shown.isNullOrEmpty()) 0 else errorRes)
    }

    override fun onDestroyView() {
        // Release the form before dropping it.
        form?.dispose()
        // After this, showError and onSaveInstanceState skip the view; saving then falls back to
        // savedFocus.
        form = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "niceplayer_settings_manual_time"
        private const val ARG_TOUCH = "touch"
        private const val STATE_FIELDS = "manual_fields"
        private const val STATE_FOCUS = "manual_focus"
        private const val STATE_ERROR = "manual_error"

        @JvmStatic
        fun open(manager: FragmentManager, touch: Boolean) {
            // showNow throws once state is saved; it also commits synchronously, so a second call
            // sees the tag and no duplicate dialog opens.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            SettingsManualTimeDialog().apply {
                arguments = Bundle().apply { putBoolean(ARG_TOUCH, touch) }
            }.showNow(manager, TAG)
        }
    }
}
