/*
 * Shows a subscription-end message whose wording depends on the is_dealer setting. Dealers see a
 * fixed title with no body, and others see the caller's title plus a renew text. newInstance
 * stores the title and listener in companion fields shared by all instances, so it must run before
 * the dialog is shown. The single button comes from DialogButtonsPolicy, and dismissal notifies
 * the listener once.
 */
package com.velmevik.ui.activities.main.dialogs

import android.content.DialogInterface
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.Action
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.Dialog
import com.velmevik.ui.activities.main.dialogs.DialogButtonsPolicy.State

class SubscriptionEndDlgFragment : AnyPlayer2MessageDlgFragment() {

    /**
     * Подписывающийся интерфейс
     */
    interface ISubscriptionEndDlgFragment {
        /**
         * Результат выполнения диалогового окна
         *
         */
        fun onSubscriptionEndDlgResult()
    }

    companion object {
        private var listener: ISubscriptionEndDlgFragment? = null
        private var title: String? = null
        const val N: String = "SubscriptionEndDlg"

        @JvmStatic
        fun newInstance(
            title: String?,
            listener: ISubscriptionEndDlgFragment?
        ): SubscriptionEndDlgFragment {
            SubscriptionEndDlgFragment.title = title
            SubscriptionEndDlgFragment.listener = listener
            return SubscriptionEndDlgFragment()
        }
    }

    /**
     * True only when the stored setting is exactly "true", so "TRUE" or "1" count as not dealer.
     */
    private fun isDealer(): Boolean {
        return Project.getProject().dbManager.getSettingsValue("is_dealer")
            .contentEquals("true")
    }

    override fun title(): String {
        // For non-dealers, a null stored title gives an empty title.
        return if (isDealer()) getStringUI(R.string.subscription_end) else title ?: ""
    }

    override fun text(): String? {
        return if (isDealer()) null else getStringUI(R.string.subscription_renew)
    }

    private fun buttonRule() = DialogButtonsPolicy.resolve(Dialog.SUBSCRIPTION_END,
        if (isDealer()) State.SUBSCRIPTION_DEALER else State.DEFAULT
    )

    override fun buttons(): List<Btn> {
        // single() throws unless the resolved rule lists exactly one action. CANCEL maps to a back
        // label, and every other action maps to a close label.
        return when (buttonRule().buttons.single()) {
            Action.CANCEL -> listOf(Btn(getStringUI(R.string.back)))
            else -> listOf(Btn(getStringUI(R.string.close)))
        }
    }

    override fun initialIndex(items: List<Btn>) = buttonRule().initialIndex

    /**
     * The listener is called on dismiss, before super.onDismiss, and is then released.
     */
    override fun onDismiss(dialog: DialogInterface) {
        listener?.onSubscriptionEndDlgResult()
        listener = null
        super.onDismiss(dialog)
    }
}
