/*
 * Offers, starts and tracks an app update in one message dialog whose state code drives the title,
 * text, buttons and default button. newInstance stores the result callback and setTarget picks the
 * state by comparing the target with the device SDK and installed version code; without setTarget
 * the state stays OFFER and the version and notes come from stored settings. Update, deferral and
 * silencing actions write settings through the project's dbManager, and progress arrives through
 * showProgressNotify. Dismissal always reports whether an update was started.
 */
package com.velmevik.ui.activities.main.dialogs

import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.widget.TextView

import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.autoupdate.AutoUpdateManager
import com.velmevik.main.mobile.MobileSurface
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment
import com.velmevik.ui.mobile.MobileUpdateOfferPolicy
import com.velmevik.ui.theme.AnyPlayer2MobileSurfaces

class AppUpdateDlgFragment : AnyPlayer2MessageDlgFragment(), AutoUpdateManager.AutoUpdateDialog {

    /**
     * Recomputed on every read from the current configuration: true unless the ui mode counts as
     * television.
     */
    private val phone
        get() = !MobileSurface.isTelevision(resources.configuration.uiMode)

    /**
     * Returning 0 means no extra content row; the row exists only while the state is OFFER and the
     * policy allows a checkbox on this surface.
     */
    override fun contentLayoutId() =
        if (MobileUpdateOfferPolicy.showsCheckbox(phone, state == OFFER)) R.layout.view_mobile_update_not_show else 0

    override fun onContentCreated(content: View) {
        notShowV = content
        notShowChkV = content.findViewById(R.id.notShowChkV_AppUpdateDlg)
        content.findViewById<TextView>(R.id.notShowTv_AppUpdateDlg).text = getStringUI(R.string.not_show)
        renderNotShow()
    }

    override fun onContentClick() {
        // Uses the same test as the layout, so clicks toggle the flag only while the checkbox row
        // is in use for the current state.
        if (contentLayoutId() == 0) return
        notShow = !notShow
        renderNotShow()
    }

    private fun renderNotShow() {
        // Does nothing until onContentCreated has found the checkbox view.
        notShowChkV?.background = AnyPlayer2MobileSurfaces.checkbox(requireContext(), notShow)
    }

    class Target(
        val versionString: String,
        val versionCode: Int,
        val url: String,
        val notes: String,
        val minSdk: Int
    )

    interface IAppUpdateDlgFragment {
        fun onAppUpdateDlgResult(startUpdate: Boolean)
    }

    companion object {
        const val TAG = "AppUpdateDlg"

        /**
         * Held in the companion, so the latest newInstance call replaces it for every instance and
         * it outlives the fragment.
         */
        private var callback: IAppUpdateDlgFragment? = null

        private const val PERCENT_ZERO = "0%"

        /**
         * State codes: OFFER is the default and the fallback branch in every when below.
         */
        private const val OFFER = 1
        private const val NOT_SHOW = 2
        private const val PROCESSING = 3
        private const val DOWNGRADE = 4
        private const val INSTALLED = 5
        private const val MIN_SDK = 6

        @JvmStatic
        fun newInstance(callback: IAppUpdateDlgFragment?): AppUpdateDlgFragment {
            Companion.callback = callback

            return AppUpdateDlgFragment()
        }
    }

    private var startUpdate = false

    private var state = OFFER

    private var notShow = false

    private var notShowV: View? = null
    private var notShowChkV: View? = null

    private var target: Target? = null

    /**
     * Checks run in order, so a too-high minSdk wins over a version match: with minSdk 26 on SDK
     * 24, even an equal versionCode gives MIN_SDK.
     */
    fun setTarget(target: Target): AppUpdateDlgFragment {
        this.target = target
        state = when {
            target.minSdk > Build.VERSION.SDK_INT -> MIN_SDK
            target.versionCode == Utils.getAppVersionIntValue() -> INSTALLED
            target.versionCode < Utils.getAppVersionIntValue() -> DOWNGRADE
            else -> OFFER
        }
        return this
    }

    /**
     * Prefers the target, then the stored setting, then an empty string, so the text never gets
     * null.
     */
    private fun getAppVersionNew() =
        target?.versionString
            ?: Project.getProject().dbManager.getSettingsValue("app_version_new")
            ?: ""

    private fun getAppVersionNotes() =
        target?.notes
            ?: Project.getProject().dbManager.getSettingsValue("app_version_new_notes")
            ?: ""

    override fun title(): String =
        when (state) {
            NOT_SHOW -> getStringUI(R.string.show_notify_window)
            PROCESSING -> getStringUI(R.string.app_update_processing)
            INSTALLED -> getStringUI(R.string.anyplayer2_update_installed_title)
            DOWNGRADE -> getStringUI(R.string.anyplayer2_update_downgrade_title)
            MIN_SDK -> getStringUI(R.string.anyplayer2_update_min_sdk_title)
            else -> getStringUI(R.string.app_update_available)
        }

    override fun text(): String? =
        when (state) {
            NOT_SHOW -> getStringUI(R.string.anyplayer2_update_notify_off_hint)
            PROCESSING -> null
            // Notes are appended after a blank line only when they are not blank.
            INSTALLED -> getStringUI(R.string.anyplayer2_update_installed_text, getAppVersionNew()).let {
                val notes = getAppVersionNotes()
                if (notes.isBlank()) it else "$it\n\n$notes"
            }

            DOWNGRADE -> getStringUI(
                R.string.anyplayer2_update_downgrade_text,
                getAppVersionNew(),
                Utils.getAppVersionUI()
            )

            MIN_SDK -> getStringUI(
                R.string.anyplayer2_update_min_sdk_text,
                getAppVersionNew(),
                Utils.getAndroidVersionName(target?.minSdk ?: 0),
                Utils.getAndroidVersionName(Build.VERSION.SDK_INT)
            )

            else -> getStringUI(
                R.string.anyplayer2_update_available,
                Utils.getAppVersionUI(),
                getAppVersionNew()
            ).let {
                val notes = getAppVersionNotes()
                if (notes.isBlank()) it else "$it\n\n$notes"
            }
        }

    /**
     * Maps each state to a policy state; OFFER splits on whether a target exists, in step with the
     * second button built in buttons().
     */
    private val buttonRule
        get() = DialogButtonsPolicy.resolve(
            DialogButtonsPolicy.Dialog.APP_UPDATE, when (state) {
                NOT_SHOW -> DialogButtonsPolicy.State.UPDATE_NOT_SHOW
                INSTALLED -> DialogButtonsPolicy.State.UPDATE_INSTALLED
                DOWNGRADE -> DialogButtonsPolicy.State.UPDATE_DOWNGRADE
                MIN_SDK -> DialogButtonsPolicy.State.UPDATE_MIN_SDK
                PROCESSING -> DialogButtonsPolicy.State.UPDATE_PROCESSING
                else -> if (target == null) DialogButtonsPolicy.State.UPDATE_OFFER_LATER
                else DialogButtonsPolicy.State.UPDATE_OFFER_CANCEL
            }
        )

    override fun buttons(): List<Btn> =
        when (state) {
            OFFER -> listOf(
                Btn(getStringUI(R.string.update)) {
                    updateApp()
                },
                if (target == null) Btn(getStringUI(R.string.update_later)) {
                    updateLater()
                } else Btn(getStringUI(R.string.cancel))
            )

            DOWNGRADE -> listOf(
                Btn(getStringUI(R.string.anyplayer2_update_downgrade_btn)) { updateApp() },
                Btn(getStringUI(R.string.cancel))
            )

            NOT_SHOW -> listOf(
                Btn(getStringUI(R.string.not_show)) {
                    notShowAnyMore()
                },
                Btn(getStringUI(R.string.close))
            )

            // PROCESSING falls through to an empty list, so no buttons show during the download.
            INSTALLED, MIN_SDK -> listOf(Btn(getStringUI(R.string.close)))

            else -> emptyList()
        }

    /**
     * The default button comes from the policy rule for the state, not from the items passed in.
     */
    override fun initialIndex(items: List<Btn>) =
        buttonRule.initialIndex

    private fun updateApp() {
        // The state changes only if the manager reports that the update started; a null url is
        // passed when there is no target.
        if (Project.getProject().autoUpdateManager.updateApp(this, target?.url)) {
            L.log(TAG, "updateApp(): startUpdate = true", "Update")

            startUpdate = true

            state = PROCESSING
            // The checkbox row is hidden by hand because rebuild redraws for the PROCESSING state.
            notShowV?.visibility = View.GONE
            rebuild()

            setProgress(0f, PERCENT_ZERO)
        } else {
            L.log(TAG, "updateApp(): startUpdate = false", "Update")
        }
    }

    private fun updateLater() {
        val db = Project.getProject().dbManager

        // Count of earlier deferrals: a missing or blank setting counts as 0, anything else is
        // parsed.
        val qty = db.getSettingsValue("app_version_new_qty")
            .orEmpty()
            .let { if (it.isBlank()) 0 else Utils.getValidIntFromString(it) }

        // Holds the version for which the offer was silenced; it matters only when non-blank and
        // equal to the offered version.
        val shownFor = db.getSettingsValue("app_version_show_dialog").orEmpty()

        L.log(
            TAG,
            "updateLater(): appVersionNew = ${getAppVersionNew()} : qty = $qty",
            "Update"
        )

        // ASK switches to the NOT_SHOW prompt, DISMISS closes without recording, COUNT_AND_DISMISS
        // records one more deferral and SILENCE stores this version.
        when (
            MobileUpdateOfferPolicy.later(
                phone,
                notShow,
                AppUpdateOfferPolicy.isFirstDeferral(qty),
                shownFor.isNotBlank() && shownFor == getAppVersionNew()
            )
        ) {
            MobileUpdateOfferPolicy.Later.ASK -> {
                state = NOT_SHOW
                rebuild()
            }

            MobileUpdateOfferPolicy.Later.DISMISS -> dismiss()
            MobileUpdateOfferPolicy.Later.COUNT_AND_DISMISS -> {
                // With qty 2 the setting becomes "3".
                db.setSettingsValue("app_version_new_qty", (qty + 1).toString())

                dismiss()
            }

            MobileUpdateOfferPolicy.Later.SILENCE -> notShowAnyMore()
        }
    }

    /**
     * Clears the deferral count and stores the offered version, so a later updateLater sees
     * shownFor matching it.
     */
    private fun notShowAnyMore() {
        Project.getProject().dbManager.apply {
            setSettingsValue("app_version_new_qty", "")
            setSettingsValue("app_version_show_dialog", getAppVersionNew())
        }

        dismiss()
    }

    override fun close() {
        // Resets the flag so the callback reports false even after an update was started.
        startUpdate = false

        dismiss()
    }

    override fun showProgressNotify(length: Long, progress: Float) {
        super.showProgressNotify(length, progress)

        // -1 marks completion and -2 a dismissal; any other length treats progress as a fraction,
        // so 0.42 is shown as 42%.
        when (length) {
            -1L -> {
                setProgress(1f, "100%")

                // Clearing this setting means a version silenced earlier no longer matches.
                Project.getProject().dbManager.setSettingsValue("app_version_show_dialog", "")

                L.log(TAG, "showProgressNotify(): 100%", "Update")
            }

            -2L -> {
                L.log(TAG, "showProgressNotify(): length = -2 : dismiss()", "Update")
                dismiss()
            }

            else -> {
                setProgress(progress, Utils.getString("%.0f%%", progress * 100))
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs before the superclass dismissal; startUpdate is true only after a successful
        // updateApp not followed by close.
        callback?.onAppUpdateDlgResult(startUpdate)

        super.onDismiss(dialog)
    }
}
