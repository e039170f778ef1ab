package com.velmevik.ui.theme

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmevik.R
import com.velmevik.main.Utils

/**
 * The global "display text in capitals" switch.
 *
 * Labels are capped with `setAllCaps`. Input and password fields are never
 * changed, and labels are only uncapped again if this switch capped them.
 */
object AnyPlayer2Caps {

    private const val PREF = "anyplayer2_text_uppercase"

    /**
     * Only STORED_ON reads as enabled; any other stored value reads as off.
     */
    @JvmStatic
    fun isEnabled(): Boolean = AnyPlayer2CapsPolicy.isEnabled(Utils.getIntPref(PREF))

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        Utils.putIntPref(PREF, AnyPlayer2CapsPolicy.stored(enabled))
    }

    /**
     * Walk the tree once and re-paint every label.
     *
     * RecyclerViews get one attach listener each, so rows attached later are
     * painted with the setting current at that time.
     */
    @JvmStatic
    fun apply(root: View?) {
        if (root == null) return
        walk(root, isEnabled())
    }

    private fun walk(view: View, caps: Boolean) {
        when (view) {
            is TextView -> paint(view, caps)
            is RecyclerView -> if (view.getTag(R.id.anyplayer2_caps_applied) == null) {
                view.setTag(R.id.anyplayer2_caps_applied, true)
                view.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                    // The setting is read again on each attach rather than reusing caps. Rows
                    // attached after a toggle are painted with the new value.
                    override fun onChildViewAttachedToWindow(child: View) = walk(child, isEnabled())
                    override fun onChildViewDetachedFromWindow(child: View) = Unit
                })
            }
        }
        // A RecyclerView is also a ViewGroup, so the rows it has attached right now are walked
        // here as well.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) walk(view.getChildAt(i), caps)
        }
    }

    private fun paint(view: TextView, caps: Boolean) {
        // The mark separates labels this switch capped from labels capped by their own layout.
        // Only marked labels are ever uncapped.
        val ours = view.getTag(R.id.anyplayer2_caps_applied) != null
        // Input fields and password fields always come back as KEEP, so they are never capped or
        // uncapped.
        when (AnyPlayer2CapsPolicy.changeFor(
            capsEnabled = caps,
            isInput = view is EditText,
            isPassword = view.transformationMethod is PasswordTransformationMethod,
            alreadyAllCaps = isAllCaps(view),
            markedByUs = ours,
        )) {
            AnyPlayer2CapsPolicy.Change.APPLY -> {
                view.isAllCaps = true
                view.setTag(R.id.anyplayer2_caps_applied, true)
            }
            AnyPlayer2CapsPolicy.Change.CLEAR -> {
                view.isAllCaps = false
                view.setTag(R.id.anyplayer2_caps_applied, null)
            }
            AnyPlayer2CapsPolicy.Change.KEEP -> Unit
        }
    }

    /**
     * Whether the view already draws through an all-caps transformation method.
     */
    private fun isAllCaps(view: TextView): Boolean =
        view.transformationMethod?.javaClass?.simpleName?.contains("AllCaps") == true
}
