/*
 * Inflates the auxiliary layout and builds a MobileNicePlayerAuxiliaryView controller in bindView,
 * choosing the section from the fragment arguments, the gateway from gatewayOverride or a real
 * one, and the restore bundle from saved state. The controller exists only between bindView and
 * unbindView, so configuration changes, state saving and system back go to it only while it
 * exists. When the view is destroyed, unbindView keeps a Bundle snapshot of the controller, and a
 * later bindView or onSaveInstanceState reuses it.
 */
package com.velmevik.ui.mobile.niceplayer.auxiliary

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velmevik.R
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.mobile.MobileOverlayScreen

/** Hosts the Language and Time screens. */
class MobileNicePlayerAuxiliaryFragment : BaseFragment(), OnboardingSurface, MobileOverlayScreen {

    override fun isOnboardingSurface(): Boolean = true

    // Test seam: when set, this gateway is used in place of the real one.
    internal var gatewayOverride: MobileNicePlayerAuxGateway? = null
    /**
     * Non-null only between bindView and unbindView.
     */
    private var auxView: MobileNicePlayerAuxiliaryView? = null
    /**
     * Snapshot from the last unbindView, or null if no controller was bound then.
     */
    private var retainedState: Bundle? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_niceplayer_mobile_auxiliary, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindView(view, savedInstanceState)
    }

    // Constructs the view controller.
    internal fun bindView(view: View, savedInstanceState: Bundle?) {
        val name = arguments?.getString(ARG_SECTION)
        // A missing or unknown name falls back to LANGUAGE, because runCatching turns the
        // exception from valueOf into null: "TIME" gives TIME, but "FOO" gives LANGUAGE.
        val section = name?.let { runCatching { MobileNicePlayerAuxSection.valueOf(it) }.getOrNull() }
            ?: MobileNicePlayerAuxSection.LANGUAGE
        val gateway = gatewayOverride ?: RealMobileNicePlayerAuxGateway(context)
        // The framework's saved state wins, and the retained snapshot is used only without it.
        val restore = savedInstanceState ?: retainedState
        auxView = MobileNicePlayerAuxiliaryView(view, gateway, restore, section) { back() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val view = auxView
        // With no bound view, the last snapshot is copied out so its state still reaches the saved
        // Bundle.
        if (view != null) view.saveState(outState) else retainedState?.let { outState.putAll(it) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        auxView?.applyGutter(newConfig)
    }

    override fun onDestroyView() {
        // Runs before super so the controller is saved while its view still exists.
        unbindView()
        super.onDestroyView()
    }

    // Retains the last state and drops the controller.
    internal fun unbindView() {
        val view = auxView
        // A fragment with no controller clears the old snapshot, so it does not carry forward.
        retainedState = if (view == null) null else Bundle().also { view.saveState(it) }
        auxView = null
    }

    /**
     * Returns false while unbound, leaving back handling to the caller.
     */
    override fun consumeSystemBack(): Boolean = auxView?.consumeSystemBack() ?: false

    companion object {
        private const val ARG_SECTION = "niceplayer_mobile_aux_section_arg"

        @JvmStatic
        fun newLanguageInstance(): MobileNicePlayerAuxiliaryFragment = create(MobileNicePlayerAuxSection.LANGUAGE)

        @JvmStatic
        fun newTimeInstance(): MobileNicePlayerAuxiliaryFragment = create(MobileNicePlayerAuxSection.TIME)

        private fun create(section: MobileNicePlayerAuxSection): MobileNicePlayerAuxiliaryFragment =
            MobileNicePlayerAuxiliaryFragment().apply {
                // Stores the enum name, which bindView turns back into a section with valueOf.
                arguments = Bundle().apply { putString(ARG_SECTION, section.name) }
            }
    }
}
