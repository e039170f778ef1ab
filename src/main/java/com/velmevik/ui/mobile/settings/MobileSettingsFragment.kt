/*
 * Shows the settings catalog as a stack of screen ids. The last id is drawn as a page, either as
 * rows or as one custom view, and a wide screen adds a rail of the root sections beside it.
 * SettingsPreferencePages supplies the catalog, runs row commands and is told of every screen
 * shown or closed and of host resume and pause. Its invalidator posts a refresh back to this page.
 * Forward moves go open, push, render; Back goes through consumeSystemBack, which peels the PIN
 * sheet, the server view and screen-owned back before popping the stack.
 */
package com.velmevik.ui.mobile.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Utils
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.settings.drawer.SettingsCatalog
import com.velmevik.ui.activities.main.settings.drawer.SettingsCatalog.Command.Kind
import com.velmevik.ui.activities.main.settings.drawer.SettingsCatalog.Screen.Content
import com.velmevik.ui.activities.main.settings.drawer.SettingsPreferencePages
import com.velmevik.ui.mobile.MobileOverlayScreen
import com.velmevik.ui.mobile.MobileUi
import com.velmevik.ui.theme.AnyPlayer2Focus
import com.velmevik.ui.theme.AnyPlayer2Theme
import kotlin.math.roundToInt

/**
 * Phone settings page: the [SettingsCatalog] screens of the TV drawer, one page at a time, with
 * the phone's own server, update and PIN views.
 */
class MobileSettingsFragment : BaseFragment(), MobileOverlayScreen {

    /**
     * SERVER and UPDATE are the screen ids that createCustom swaps for phone views; DISABLED_ALPHA
     * fades rows whose enabledProvider reports false.
     */
    private companion object {
        const val N = "MobileSettingsFragment"
        const val SERVER = "application/connection/server"
        const val UPDATE = "application/update"
        const val DISABLED_ALPHA = 0.4f
    }

    private var pages: SettingsPreferencePages? = null
    /**
     * Screen ids from ROOT at index 0 to the shown page last. onDestroyView does not clear it, so
     * a view recreated while the fragment lives reopens the same path.
     */
    private val stack = ArrayList<String>()
    /**
     * The custom content of the current page; null while rows are shown, and destroyed by
     * dropCustom before anything replaces it.
     */
    private var custom: SettingsCatalog.CustomContent? = null
    /**
     * Set only while the server screen is showing, so Back can reach its inner steps first;
     * dropCustom clears it.
     */
    private var serverView: MobileServerView? = null
    private lateinit var titleTv: TextView
    private lateinit var badgeTv: TextView
    private lateinit var rowsSv: View
    private lateinit var rowsLl: LinearLayout
    private lateinit var contentFl: FrameLayout
    private lateinit var pinV: MobilePinSheetView
    private lateinit var railLl: LinearLayout

    /** Tablet: the sections stay in a rail beside the page; 0 on a phone. */
    private var pageWidthDp = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mobile_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        L.log(N, "onViewCreated()", "Settings", 1)
        titleTv = view.findViewById(R.id.titleTv_MobileSettingsFrag)
        badgeTv = view.findViewById(R.id.badgeTv_MobileSettingsFrag)
        rowsSv = view.findViewById(R.id.rowsSv_MobileSettingsFrag)
        rowsLl = view.findViewById(R.id.rowsLl_MobileSettingsFrag)
        contentFl = view.findViewById(R.id.contentFl_MobileSettingsFrag)
        pinV = view.findViewById(R.id.pinV_MobileSettingsFrag)
        // pinV is wired before pages exists; until pages is set, render finds no screen and
        // returns at once.
        pinV.onDismiss = { render() }
        railLl = view.findViewById(R.id.railLl_MobileSettingsFrag)
        applyPanels(view)
        // The arrow gives the page the first chance at Back and calls back() only when
        // consumeSystemBack reports false at the floor of the stack.
        view.findViewById<View>(R.id.backIv_MobileSettingsFrag).setOnClickListener { if (!consumeSystemBack()) back() }
        // Seeds ROOT only when the stack is empty, which keeps the path of a recreated view.
        if (stack.isEmpty()) stack.add(SettingsCatalog.ROOT)
        // If the activity lacks PlatformActions, pages stays null: nothing is rendered and every
        // navigation method returns early.
        val platform = activity as? SettingsPreferencePages.PlatformActions ?: return
        pages = SettingsPreferencePages(requireContext(), platform).also {
            // The post runs refresh on the UI thread after the current work. The isAdded check
            // skips it once the fragment has left.
            it.setInvalidator { view.post { if (isAdded) refresh() } }
            // Back asked for by the catalog goes through goBack, so the same floor rule as the
            // Back key applies.
            it.setDrawerBack { goBack() }
        }
        // Replays onScreenShown root first for every stacked screen, the mirror of the reversed
        // onScreenClosed replay in onDestroyView.
        stack.forEach { pages?.onScreenShown(it) }
        // A tablet starting on ROOT alone opens the first section, so the stack becomes [ROOT,
        // section], which is the tablet floor.
        if (pageWidthDp > 0 && stack.size == 1) firstSection()?.let { open(it) }
        render()
    }

    /** On a tablet with room for both, the sections rail sits left of the page, as laid out by [TabletSettingsLayout]. */
    private fun applyPanels(view: View) {
        val cfg = resources.configuration
        // Phones and narrow screens return here with pageWidthDp left at 0, the value the rest of
        // the class reads as one-panel.
        if (!TabletSettingsLayout.twoPanel(MobileUi.isPhoneLayer(cfg), cfg.smallestScreenWidthDp, cfg.screenWidthDp)) return
        val portrait = MobileUi.isPortrait(cfg)
        pageWidthDp = TabletSettingsLayout.pageWidthDp(cfg.screenWidthDp, portrait, false)
        val rail = view.findViewById<View>(R.id.railSv_MobileSettingsFrag)
        rail.visibility = View.VISIBLE
        rail.layoutParams = (rail.layoutParams as ViewGroup.MarginLayoutParams).also {
            it.width = dp(TabletSettingsLayout.sectionsWidthDp(portrait))
            it.marginStart = dp(TabletSettingsLayout.sectionsLeftDp())
        }
        val page = view.findViewById<View>(R.id.pageLl_MobileSettingsFrag)
        page.layoutParams = (page.layoutParams as ViewGroup.MarginLayoutParams).also {
            it.width = dp(pageWidthDp)
            it.marginStart = dp(TabletSettingsLayout.pageLeftDp(portrait))
        }
    }

    /**
     * The target of the first PUSH row on the root screen; null without pages or without such a
     * row.
     */
    private fun firstSection(): String? = pages?.catalog()?.screen(SettingsCatalog.ROOT)?.rows
        ?.firstOrNull { it.command.kind == Kind.PUSH }?.command?.targetScreen

    /**
     * Rounds dp to pixels; for example, 24 dp at density 2.75 gives 66 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    override fun onResume() {
        super.onResume()
        // Only the top screen is told of a resume.
        stack.lastOrNull()?.let { pages?.onHostResume(it) }
    }

    override fun onPause() {
        pages?.onHostPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Tears down in order: custom content first, then screens closed top-down, then pages.
        // Nulling pages makes later posted refreshes and taps do nothing.
        dropCustom()
        stack.asReversed().forEach { pages?.onScreenClosed(it) }
        pages?.destroy()
        pages = null
        super.onDestroyView()
    }

    /**
     * The pages check runs first, so stack.last() is reached only after the stack has been seeded.
     */
    private fun screen(): SettingsCatalog.Screen? = pages?.catalog()?.screen(stack.last())

    private fun render() {
        val screen = screen() ?: return
        renderRail()
        titleTv.text = screen.titleProvider?.label() ?: getStringUI(screen.titleRes)
        badgeTv.visibility = View.GONE
        // Custom content is rebuilt on every render, even for the same screen, so in-place updates
        // go through refresh instead.
        dropCustom()
        if (screen.content == Content.CUSTOM) {
            val content = createCustom(screen.id) ?: return
            custom = content
            contentFl.addView(content.view())
            contentFl.visibility = View.VISIBLE
            rowsSv.visibility = View.GONE
            return
        }
        contentFl.visibility = View.GONE
        rowsSv.visibility = View.VISIBLE
        renderRows(screen)
    }

    /** The rail lists the root sections; a tap there starts the page over from that section. */
    private fun renderRail() {
        // The rail is emptied on each render and stays empty on a phone.
        railLl.removeAllViews()
        val pages = pages ?: return
        if (pageWidthDp <= 0) return
        for (row in pages.catalog().screen(SettingsCatalog.ROOT).rows) {
            if (row.command.kind != Kind.PUSH) continue
            val label = row.labelProvider?.label() ?: getStringUI(row.labelRes)
            val section = sectionRow(railLl, label, row.valueProvider?.value(), TabletSettingsLayout.SECTIONS_WIDTH_DP)
            // The lit section is stack[1], the one directly above ROOT, so it stays lit while
            // deeper screens of that section are open.
            if (stack.getOrNull(1) == row.command.targetScreen) section.background = AnyPlayer2Focus.fill(
                requireContext(), TabletSettingsLayout.SELECTED_ROW_RADIUS_DP, Utils.getColor(R.color.anyplayer2_tablet_settings_selected)
            )
            section.setOnClickListener {
                // Closes every screen above ROOT top-down, then opens the tapped section, leaving
                // [ROOT, section].
                while (stack.size > 1) pages.onScreenClosed(stack.removeAt(stack.size - 1))
                open(row.command.targetScreen)
            }
            railLl.addView(section)
        }
    }

    private fun createCustom(id: String): SettingsCatalog.CustomContent? {
        val pages = pages ?: return null
        return when (id) {
            // The server view gets the badge setter and a title setter. It is kept in serverView
            // so Back reaches it.
            SERVER -> MobileServerView(requireContext(), pages.serverController(), ::showBadge) { titleTv.text = it }
                .also { serverView = it; it.setPanelWidthDp(pageWidthDp) }
            // On a phone this passes a width of 0, matching the one-panel value.
            UPDATE -> MobileUpdateView(requireContext(), pages.updateController()).also { it.setPanelWidthDp(pageWidthDp) }
            else -> pages.createCustomContent(id, contentFl)
        }
    }

    private fun showBadge(text: String) {
        badgeTv.text = text
        // An empty text hides the badge; render also hides it on every page change.
        badgeTv.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun dropCustom() {
        custom?.destroy()
        custom = null
        serverView = null
        contentFl.removeAllViews()
    }

    private fun refresh() {
        val content = custom
        // Custom content refreshes itself. Otherwise only the rows are rebuilt, while the title
        // and rail stay as they were.
        if (content != null) content.refresh() else screen()?.let(::renderRows)
    }

    private fun renderRows(screen: SettingsCatalog.Screen) {
        rowsLl.removeAllViews()
        // Root screens use the large section rows; deeper screens use settings rows.
        val root = screen.layer == SettingsCatalog.Screen.Layer.ROOT
        val widthDp = resources.configuration.screenWidthDp
        val typeface = AnyPlayer2Theme.typeface(requireContext())
        for (row in screen.rows) {
            val label = row.labelProvider?.label() ?: getStringUI(row.labelRes)
            val value = row.valueProvider?.value()
            if (row.header) {
                val head = LayoutInflater.from(requireContext()).inflate(R.layout.item_mobile_sheet_section, rowsLl, false)
                head.findViewById<TextView>(R.id.titleTv_MobileSheetSection).text = label
                rowsLl.addView(head)
                continue
            }
            if (NicePlayerSettingsTouchFacts.supports(screen.id, row.informational)) {
                val fact = NicePlayerSettingsTouchFacts.create(rowsLl)
                // A screen narrower than 360 dp, for example 340, gets the compact form, the same
                // threshold settingsRow uses.
                NicePlayerSettingsTouchFacts.bind(fact, label, value, widthDp < 360, typeface)
                rowsLl.addView(fact)
                continue
            }
            val view = if (root) sectionRow(rowsLl, label, value, widthDp) else settingsRow(row, label, value, widthDp)
            // A row without enabledProvider counts as enabled. Disabled rows and informational
            // rows get no click listener.
            val enabled = row.enabledProvider?.value() ?: true
            view.alpha = if (enabled) 1f else DISABLED_ALPHA
            if (enabled && !row.informational) view.setOnClickListener { run(row.command) }
            rowsLl.addView(view)
        }
    }

    private fun sectionRow(parent: ViewGroup, label: CharSequence, value: CharSequence?, widthDp: Int): View {
        val view = NicePlayerSettingsSection.create(parent)
        view.findViewById<TextView>(R.id.labelTv_MobileSettingsSection).text = label
        view.findViewById<TextView>(R.id.subTv_MobileSettingsSection).apply {
            text = value
            visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        NicePlayerSettingsSection.frame(view, widthDp, resources.configuration.screenHeightDp)
        return view
    }

    private fun settingsRow(row: SettingsCatalog.Row, label: CharSequence, value: CharSequence?, widthDp: Int): View {
        val view = NicePlayerSettingsRow.create(rowsLl)
        NicePlayerSettingsRow.frame(view, widthDp < 360)
        view.findViewById<TextView>(R.id.labelTv_MobileSettingsRow).text = label
        // A toggle is an EXECUTE command whose action name starts with "TOGGLE_". It hides the
        // value text and shows the switch, coloured by MobileSettingsToggles.isOn.
        val toggle = row.command.kind == Kind.EXECUTE && row.command.action?.name?.startsWith("TOGGLE_") == true
        view.findViewById<TextView>(R.id.valueTv_MobileSettingsRow).apply {
            text = value
            visibility = if (toggle || value.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        val selected = row.selectedProvider
        view.findViewById<View>(R.id.radioV_MobileSettingsRow).apply {
            // The radio dot appears only for rows with a selectedProvider, in the accent while it
            // reports true.
            visibility = if (selected == null) View.GONE else View.VISIBLE
            if (selected != null) background = AnyPlayer2Focus.fill(
                context, 9f,
                if (selected.value()) AnyPlayer2Theme.accent() else Utils.getColor(R.color.anyplayer2_reminder_outline)
            )
        }
        view.findViewById<View>(R.id.swatchV_MobileSettingsRow).visibility = View.GONE
        view.findViewById<View>(R.id.switchFl_MobileSettingsRow).apply {
            visibility = if (toggle) View.VISIBLE else View.GONE
            if (toggle) background = AnyPlayer2Focus.fill(
                context, 11f,
                if (MobileSettingsToggles.isOn(row.command.action)) AnyPlayer2Theme.accent()
                else Utils.getColor(R.color.anyplayer2_reminder_outline)
            )
        }
        // The chevron marks the commands that open another screen.
        view.findViewById<View>(R.id.chevronIv_MobileSettingsRow).visibility =
            if (row.command.kind == Kind.PUSH || row.command.kind == Kind.SHOW_MODAL) View.VISIBLE else View.GONE
        return view
    }

    private fun run(command: SettingsCatalog.Command) {
        val pages = pages ?: return
        when (command.kind) {
            // SHOW_MODAL opens its target as an ordinary page on the stack.
            Kind.PUSH, Kind.SHOW_MODAL -> open(command.targetScreen)
            Kind.EXECUTE -> {
                // The result of execute is ignored here, and refresh redraws the values it may
                // have changed.
                pages.execute(command.action, command.argument, command.option)
                refresh()
            }
            Kind.EXECUTE_AND_SHOW_MODAL ->
                if (pages.execute(command.action, command.argument, command.option)) open(command.targetScreen) else refresh()
            Kind.POP -> goBack()
        }
    }

    /** A PIN pad opens as the phone PIN sheet; every other screen becomes the page. */
    private fun open(id: String) {
        val pages = pages ?: return
        // PIN pads never enter the stack or get onScreenShown; the sheet covers the current page.
        if (pages.catalog().screen(id).content == Content.PIN_PAD) {
            pinV.show(pages.pinController())
            return
        }
        stack.add(id)
        pages.onScreenShown(id)
        render()
    }

    private fun goBack() {
        val pages = pages ?: return
        // The floor is 1 on a phone (ROOT) and 2 on a tablet (ROOT and a section); for example,
        // tablet [ROOT, network] has size 2 ≤ 2, so back() runs.
        if (stack.size <= if (pageWidthDp > 0) 2 else 1) {
            back()
            return
        }
        // Pages may keep the top screen open, in which case nothing changes.
        if (!pages.canDismissScreen(stack.last())) return
        pages.onScreenClosed(stack.removeAt(stack.size - 1))
        render()
    }

    /** Closes the PIN sheet, then what the open screen holds, then the page; false on the root page. */
    override fun consumeSystemBack(): Boolean {
        if (pinV.isOpen) {
            pinV.dismiss()
            return true
        }
        // The server view may spend Back on its own inner state.
        if (serverView?.consumeBack() == true) return true
        // Next, the catalog screen's own handling gets its turn.
        if (pages?.consumeScreenBack(stack.last()) == true) return true
        // At the floor this returns false so the host handles Back. Past it the press counts as
        // spent, even if canDismissScreen keeps the screen open.
        if (stack.size <= if (pageWidthDp > 0) 2 else 1) return false
        goBack()
        return true
    }

    /**
     * The hardware Back key follows the same order.
     */
    override fun onBackKeyEvent(): Boolean = consumeSystemBack()
}
