/*
 * Shows progress while the channel playlist loads: three stage rows (channels, guide, picons), a
 * lead line, a note and a footer with Back and a primary Continue/Repeat button. onViewCreated
 * binds views, sets status to LOADING, builds the focus controller, draws, and starts
 * ChannelsManager.fetchChannels unless the static playlistLoading flag says a load is already
 * under way. The callbacks channelsUpdatingDone and channelsUpdatingErrorShow move status to DONE
 * or ERROR, recompute focus and call drawUI, which either hands off to the next screen or leaves
 * the error on screen. Whether SetupWizard is done decides the step label, which buttons show, the
 * hints and where Back leads.
 */
package com.velmevik.ui.activities.main.playlist.channels;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.velmevik.R;
import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.controls.ChannelsLoadingFocusGraph;
import com.velmevik.main.managers.AppStatusManager;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.setup.OnboardingSteps;
import com.velmevik.main.setup.OnboardingSurface;
import com.velmevik.main.setup.SetupWizard;
import com.velmevik.main.setup.WizardFocus;
import com.velmevik.main.start.LiveEntry;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.activities.main.home.ExitLock;
import com.velmevik.ui.activities.main.home.PlaylistChoiceFragment;
import com.velmevik.ui.activities.main.setup.SetupWizardFragment;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2ButtonSurface;
import com.velmevik.ui.theme.AnyPlayer2Focus;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

public class ChannelsLoadingFragment extends BaseFragment implements OnboardingSurface {

    /**
     * Values of the status field; every render method branches on them, and anything not DONE or
     * ERROR is drawn as loading.
     */
    static final public int LOADING = 1;
    static final public int ERROR = 2;
    static final public int DONE = 3;

    /**
     * Control ids for the two footer buttons, shared by the focus graph, the UIControlManager
     * callbacks and the pointer bridge.
     */
    public final static int  PRIMARY_UI = 1;
    public final static int    BACK_UI = 2;

    public static final String LOG_TAG = "ChannelsLoading";

    /**
     * status holds LOADING, ERROR or DONE; activeUI holds PRIMARY_UI or BACK_UI and is kept in
     * step with uiControlManager by renderFooter and onSetFocus.
     */
    int status;
    int activeUI;

    UIControlManager uiControlManager;
    /**
     * Static, so the value set through the one-argument constructor is also seen by instances made
     * with the no-argument constructor; both result callbacks reset it to false.
     */
    static boolean playlistLoading;

	private AnyPlayer2PointerBridge pointer;
    private TextView brandTv;
    private TextView titleTv;
    private TextView stepTv;
    private TextView leadTv;
    private LinearLayout panelLl;

    private View stageChannelsV;
    private View stageGuideV;
    private View stagePiconsV;
    private LinearLayout noteLl;
    private TextView noteIconTv;
    private TextView noteTv;
    private TextView dpadHintTv;
    private TextView backTv;
    private TextView primaryTv;

    /**
     * Visual states of one stage row; WAITING and BACKGROUND are drawn dimmed to STAGE_IDLE_ALPHA
     * with the smaller icon size.
     */
    private static final int STAGE_RUNNING = 1;
    private static final int STAGE_DONE = 2;
    private static final int STAGE_ERROR = 3;
    private static final int STAGE_WAITING = 4;
    private static final int STAGE_BACKGROUND = 5;
    private static final float STAGE_IDLE_ALPHA = 0.55f;
    private static final float DISABLED_ALPHA = 0.38f;
    /**
     * Fraction of the dimension size that autoShrink uses as the minimum text size.
     */
    private static final float SHRINK_FLOOR = 0.75f;

    public ChannelsLoadingFragment () { }
    /**
     * Writes the shared static flag rather than an instance field.
     */
    public ChannelsLoadingFragment (boolean playlistLoading) { ChannelsLoadingFragment.playlistLoading = playlistLoading; }

    @Override
	public void onCreate (Bundle savedInstanceState){ super.onCreate (savedInstanceState); }

	@Override
	public View onCreateView
	        ( LayoutInflater inflater
            , ViewGroup container
            , Bundle savedInstanceState
            ) { return inflater.inflate (R.layout.fragment_channels_loading, container, false); }

	@Override
	public void onViewCreated
            ( View view
            , Bundle savedInstanceState
            ) {

		super.onViewCreated (view, savedInstanceState);

		L.log (LOG_TAG, "onViewCreated(): playlistLoading = " + playlistLoading, "Channels", 1);

		setWindowFlagNoLimits ();
        bindViews (view);

        // status must be set before focusNode, because focusNode picks its target from status
        // through wizardScreen and hasBack.
        status = LOADING;
        activeUI = focusNode ();

		// Must come before drawUI: renderFooter calls uiControlManager.setCurrentControl, and the
		// manager is only created here.
		setNavigation ();
		drawUI ();

        // A load already running is not started again; the screen just waits for the done or error
        // callback.
        if (playlistLoading) return;

        L.log (LOG_TAG, "onViewCreated(): -> fetchChannels()", "Channels", 1);
        ChannelsManager.shared().fetchChannels();
    }

    private void bindViews (View root) {

        brandTv  = root.findViewById (R.id.setupHeaderBrand);
        titleTv  = root.findViewById (R.id.setupHeaderTitle);
        stepTv   = root.findViewById (R.id.setupHeaderStep);

        leadTv   = root.findViewById (R.id.leadTv_ChannelsLoadingFrag);

        panelLl  = root.findViewById (R.id.panelLl_ChannelsLoadingFrag);

        stageChannelsV = root.findViewById (R.id.stageChannels_ChannelsLoadingFrag);
        stageGuideV = root.findViewById (R.id.stageGuide_ChannelsLoadingFrag);
        stagePiconsV = root.findViewById (R.id.stagePicons_ChannelsLoadingFrag);

        noteLl   = root.findViewById (R.id.noteLl_ChannelsLoadingFrag);
        noteIconTv = root.findViewById (R.id.noteIconTv_ChannelsLoadingFrag);
        noteTv   = root.findViewById (R.id.noteTv_ChannelsLoadingFrag);

        dpadHintTv = root.findViewById (R.id.dpadHintTv_ChannelsLoadingFrag);
        backTv = root.findViewById (R.id.backTv_ChannelsLoadingFrag);
        primaryTv = root.findViewById (R.id.primaryTv_ChannelsLoadingFrag);

        autoShrink (leadTv, R.dimen.anyplayer2_ts_setup_lead);
        autoShrink (noteTv, R.dimen.anyplayer2_ts_meta);
        autoShrink (dpadHintTv, R.dimen.anyplayer2_ts_setup_dpad_hint);
    }

    // Lets the text shrink down to SHRINK_FLOOR of its dimension size, never below 1px
    private void autoShrink (TextView textView, int maxSizeRes) {

        if (textView == null) return;

        // For example, a 40px dimension gives min = (int)(40 * 0.75) = 30, so the text may shrink
        // from 40px to 30px in 1px steps.
        int max = getResources ().getDimensionPixelSize (maxSizeRes);
        int min = Math.max ((int) (max * SHRINK_FLOOR), 1);

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration (
              textView
            , min
            , max
            , 1
            , TypedValue.COMPLEX_UNIT_PX
            );
    }

    /**
     * Redraws every part of the screen from status, then acts on the result: DONE moves on only
     * outside onboarding, and ERROR leaves the message in the channels stage row with no dialog.
     */
    private void drawUI () {

        renderScreen ();

        if (status == DONE) {

            // During onboarding a finished load waits on screen until the user presses Continue,
            // which reaches onPlaylistReady through onAction.
            if (isOnboardingSurface ()) return;

            onPlaylistReady ();
        }
        else if (status == ERROR)

            L.log (LOG_TAG, "drawUI(): status = ERROR : ошибка в строке этапа, окна нет (ONB-003)", "Channels", 1);
    }

    @Override
    public boolean isOnboardingSurface () { return !SetupWizard.done(); }

    /**
     * Chooses the next screen in order: no activity does nothing, a non-MainActivity host goes
     * back, a pending wizard opens SetupWizardFragment, otherwise live TV is opened. If openLiveTv
     * returns false the screen switches to ERROR; the ERROR branch of drawUI does not call back
     * here, so this cannot loop.
     */
    private void onPlaylistReady () {

        FragmentActivity act = getActivity ();

        if (act == null) return;
        if (!(act instanceof MainActivity)) {

            L.log (LOG_TAG, "onPlaylistReady(): Error! : act is not MainActivity : -> back()", "Channels", 4);

            back ();

            return;
        }

        if (SetupWizard.pending ()) {

            L.log (LOG_TAG, "onPlaylistReady(): -> SetupWizardFragment", "Channels", 1);

            changeFragment (new SetupWizardFragment (), "SetupWizardFragment");

            return;
        }

        if (((MainActivity) act).openLiveTv (LiveEntry.Entry.PLAYLIST_LOADED, true)) return;

        L.log (LOG_TAG, "onPlaylistReady(): Error! : no allowed channel : status = ERROR", "Channels", 4);

        status = ERROR;
        drawUI ();
    }

    private void renderScreen () {

        // Nothing is drawn until the views are bound; panelLl stands in for all of them.
        if (panelLl == null) return;

        renderChrome ();
        renderStages ();
        renderLead ();
        renderNote ();
        renderFooter ();
    }

    private void renderChrome () {

        panelLl.setBackground (AnyPlayer2Focus.fill (
                  requireContext ()
                , 14f
                , getColor (R.color.anyplayer2_surface_1)
                ));

        renderBrand ();

        titleTv.setText (getStringUI (R.string.anyplayer2_loading_title));

        // The step label appears only during onboarding and is cleared otherwise.
        stepTv.setText (isOnboardingSurface () ? OnboardingSteps.label (OnboardingSteps.Screen.CHANNELS_LOADING) : "");
    }

    private void renderBrand () {

        SpannableString brand = new SpannableString (getStringUI (R.string.anyplayer2_brand_mark));
        // Only the first ▶ in the brand text gets the accent colour; without one the text is shown
        // plain.
        int arrow = brand.toString ().indexOf ('▶');

        if (arrow >= 0)
            brand.setSpan (new ForegroundColorSpan (AnyPlayer2Theme.accent ())
                , arrow, arrow + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        brandTv.setText (brand);
        brandTv.setTypeface (AnyPlayer2Theme.typeface (requireContext ()), Typeface.NORMAL);
    }

    /**
     * Only the channels row follows the load result; the guide and picons rows show waiting while
     * loading or after an error, and background once channels are done.
     */
    private void renderStages () {

        if (status == DONE) {

            renderStage (
                  stageChannelsV
                , R.string.anyplayer2_loading_stage_channels
                , Utils.getValidChannelsQtyStr (channelsCount ())
                , STAGE_DONE
                );
        }
        else if (status == ERROR)

            renderStage (
                  stageChannelsV
                , R.string.anyplayer2_loading_stage_channels
                , getStringUI (R.string.playlist_loading_error)
                , STAGE_ERROR
                );
        else

            renderStage (
                  stageChannelsV
                , R.string.anyplayer2_loading_stage_channels
                , getStringUI (R.string.anyplayer2_loading_state_running)
                , STAGE_RUNNING
                );

        // For example, with status DONE both lower rows get STAGE_BACKGROUND and the background
        // text, and so render dimmed.
        int pending = status == DONE ? STAGE_BACKGROUND : STAGE_WAITING;
        int pendingText = status == DONE
              ? R.string.anyplayer2_loading_state_background
              : R.string.anyplayer2_loading_state_waiting;

        renderStage (stageGuideV
                , R.string.anyplayer2_loading_stage_guide
                , getStringUI (pendingText)
                , pending
                );

        renderStage (stagePiconsV
                , R.string.anyplayer2_loading_stage_picons
                , getStringUI (pendingText)
                , pending
                );
    }

    /**
     * stage is a row layout holding icon, name and state TextViews; the state text turns the error
     * colour only for STAGE_ERROR.
     */
    private void renderStage (View stage, int textRes, CharSequence stateText, int state) {

        if (stage == null) return;

        stage.setBackground (AnyPlayer2Focus.fill (
                  stage.getContext ()
                , 11f
                , getColor (R.color.anyplayer2_surface_2)
                ));

        stage.setAlpha (state == STAGE_WAITING || state == STAGE_BACKGROUND ? STAGE_IDLE_ALPHA : 1f);

        TextView iconTv = stage.findViewById (R.id.iconTv_AnyPlayer2LoadingStage);
        TextView nameTv = stage.findViewById (R.id.nameTv_AnyPlayer2LoadingStage);
        TextView stateTv = stage.findViewById (R.id.stateTv_AnyPlayer2LoadingStage);

        nameTv.setText (getStringUI (textRes));
        stateTv.setText (stateText);
        stateTv.setTextColor (state == STAGE_ERROR
                ? getColor (R.color.anyplayer2_error)
                : getColor (R.color.anyplayer2_text_tertiary));

        // The icon is set as a text name from stageGlyph, coloured by stageTint and sized by
        // whether the row is idle.
        iconTv.setText (stageGlyph (state));
        iconTv.setTextColor (stageTint (state));
        iconTv.setTextSize (TypedValue.COMPLEX_UNIT_PX, getResources ().getDimensionPixelSize (
                state == STAGE_WAITING || state == STAGE_BACKGROUND
                        ? R.dimen.anyplayer2_ts_loading_row_icon_wait
                        : R.dimen.anyplayer2_ts_loading_row_icon));
    }

    /**
     * WAITING and BACKGROUND share the fallback glyph, as they also share the disabled tint in
     * stageTint.
     */
    private String stageGlyph (int state) {

        if (state == STAGE_DONE) return "check";
        if (state == STAGE_ERROR) return "warning";
        if (state == STAGE_RUNNING) return "progress_activity";

        return "radio_button_unchecked";
    }

    private int stageTint (int state) {

        if (state == STAGE_DONE) return getColor (R.color.anyplayer2_success);
        if (state == STAGE_ERROR) return getColor (R.color.anyplayer2_error);
        if (state == STAGE_RUNNING) return AnyPlayer2Theme.accent ();

        return getColor (R.color.anyplayer2_text_disabled);
    }

    private void renderLead () {

        // The ready text is filled with the channel count formatted by
        // Utils.getValidChannelsQtyStr.
        if (status == DONE) {

            leadTv.setText (getStringUI (
                    R.string.anyplayer2_loading_lead_ready
                    , Utils.getValidChannelsQtyStr (channelsCount ())));

            return;
        }

        if (status == ERROR) {

            leadTv.setText (getStringUI (R.string.anyplayer2_loading_lead_error));

            return;
        }

        // While loading, onboarding shows the first-load text and a later session shows the update
        // text.
        leadTv.setText (getStringUI (isOnboardingSurface ()
              ? R.string.anyplayer2_loading_lead_running
              : R.string.anyplayer2_loading_lead_update));
    }

    private void renderNote () {

        // The note is hidden while loading and shows either the error or the ready explanation
        // otherwise.
        if (status == LOADING) {

            noteLl.setVisibility (View.GONE);

            return;
        }

        noteLl.setVisibility (View.VISIBLE);

        boolean error = status == ERROR;

        noteIconTv.setText (error ? "warning" : "info");
        noteIconTv.setTextColor (AnyPlayer2Theme.accent ());

        noteTv.setText (getStringUI (error
                ? R.string.anyplayer2_loading_note_error
                : R.string.anyplayer2_loading_note_ready));
    }

    /**
     * Sets footer visibility and labels, then moves focus away from a hidden button before
     * painting. For example, onboarding while LOADING shows the primary button dimmed and hides
     * Back, so activeUI is forced to PRIMARY_UI, yet the primary button is painted unfocused
     * because it is not enabled.
     */
    private void renderFooter () {

        Typeface mono = AnyPlayer2Theme.typeface (requireContext ());

        boolean primary = hasPrimary ();

        primaryTv.setVisibility (primary ? View.VISIBLE : View.GONE);

        if (primary) {

            primaryTv.setTypeface (mono, Typeface.BOLD);
            primaryTv.setText (getStringUI (status == ERROR
                  ? R.string.repeat
                  : R.string.anyplayer2_action_continue));
            primaryTv.setAlpha (primaryEnabled () ? 1f : DISABLED_ALPHA);
        }

        boolean back = hasBack ();

        backTv.setVisibility (back ? View.VISIBLE : View.GONE);
        backTv.setTypeface (mono, Typeface.BOLD);
        backTv.setText (getStringUI (R.string.back));

        // Only one of these two can apply, as hasPrimary and hasBack are never both false:
        // hasPrimary is false only outside onboarding, where hasBack is true.
        if (!primary && activeUI == PRIMARY_UI) activeUI = BACK_UI;
        if (!back && activeUI == BACK_UI) activeUI = PRIMARY_UI;

        // Keeps the controller's current control in step after the correction above.
        uiControlManager.setCurrentControl (activeUI);

        paintButton (backTv, back && activeUI == BACK_UI);
        paintButton (primaryTv, primary && primaryEnabled () && activeUI == PRIMARY_UI);

        dpadHintTv.setTypeface (mono, Typeface.BOLD);
        dpadHintTv.setText (getStringUI (dpadHint ()));
    }

    /**
     * Outside onboarding while LOADING only Back shows; during onboarding while LOADING only a
     * dimmed primary shows; in DONE or ERROR both show and primary is enabled.
     */
    private boolean hasPrimary () { return status == DONE || status == ERROR || isOnboardingSurface (); }
    private boolean primaryEnabled () { return status == DONE || status == ERROR; }
    private boolean hasBack () { return !isOnboardingSurface () || status != LOADING; }

    /**
     * WizardFocus picks a target for the current screen state; CONTINUE or RETRY focuses the
     * primary button, anything else focuses Back when it is visible.
     */
    private int focusNode () {

        WizardFocus.Target target = WizardFocus.target (wizardScreen ());

        return target == WizardFocus.Target.CONTINUE || target == WizardFocus.Target.RETRY
              ? PRIMARY_UI
              : (hasBack () ? BACK_UI : PRIMARY_UI);
    }

    private WizardFocus.Screen wizardScreen () {

        if (status == DONE) return WizardFocus.Screen.LOADING_READY;
        if (status == ERROR) return WizardFocus.Screen.LOADING_ERROR;

        return WizardFocus.Screen.LOADING_RUNNING;
    }

    /**
     * Outside onboarding the hint depends on whether channels are already loaded, matching
     * cancelAndLeave, which returns to the root screen with a cache and exits without one.
     */
    private int dpadHint () {

        boolean wizard = isOnboardingSurface ();

        if (status == DONE) return R.string.anyplayer2_loading_dpad_ready;

        if (status == ERROR)
            return wizard
                    ? R.string.anyplayer2_loading_dpad_error
                    : (hasCachedChannels ()
                    ? R.string.anyplayer2_loading_dpad_error_resume
                    : R.string.anyplayer2_loading_dpad_error_exit);

        return wizard
                ? R.string.anyplayer2_loading_dpad_running
                : (hasCachedChannels ()
                ? R.string.anyplayer2_loading_dpad_running_resume
                : R.string.anyplayer2_loading_dpad_running_exit);
    }

    /**
     * Focus is shown by the button surface, the on-accent text colour and a 1.02 scale.
     */
    private void paintButton (TextView btn, boolean focused) {

        if (btn == null) return;

        btn.setBackground (AnyPlayer2ButtonSurface.INSTANCE.paint (
                  btn.getContext ()
                , focused
                , getColor (R.color.anyplayer2_button_surface)
                , getColor (R.color.anyplayer2_button_outline)
                ));

        btn.setTextColor (focused ? AnyPlayer2Theme.onAccent () : getColor (R.color.anyplayer2_text_primary));

        AnyPlayer2Motion.focusScale (btn, focused, 1.02f);
    }

    /**
     * A null channel list counts as zero, so hasCachedChannels is false before any successful
     * load.
     */
    private int channelsCount () {

        return ChannelsManager.shared ().getChannels () == null
                ? 0
                : ChannelsManager.shared ().getChannels ().size ();
    }

    private boolean hasCachedChannels () { return channelsCount () > 0; }

    private void setNavigation () {

        uiControlManager = new UIControlManager (new UIControlManager.ControlListener () {

            // Repaints both buttons without checking visibility; hidden buttons are simply
            // repainted while GONE.
            @Override public void onSetFocus  (int id) {

                L.log (
                          LOG_TAG, "setNavigation(): onSetFocus(): " + id
                        , false, false, "UIControlManager");

                activeUI = id;

                paintButton (backTv, activeUI == BACK_UI);
                paintButton (primaryTv, primaryEnabled () && activeUI == PRIMARY_UI);
            }

            @Override public void onKillFocus (int id) { }

            @Override
            public void onAction (int id, IConstants.BUTTON button) {

                // Left and right switch between the buttons only when both are visible: RIGHT to
                // primary, LEFT to Back.
                if (button == IConstants.BUTTON.RIGHT || button == IConstants.BUTTON.LEFT) {

                    if (hasPrimary () && hasBack ()) uiControlManager.moveFocusTo (
                            button == IConstants.BUTTON.RIGHT ? PRIMARY_UI : BACK_UI);

                    return;
                }

                // The hardware BACK key leaves even when the Back button is hidden, for example
                // during onboarding while loading, which goes to PlaylistChoiceFragment.
                if (button == IConstants.BUTTON.BACK || (id == BACK_UI && hasBack ())) {

                    L.log (LOG_TAG, "setNavigation(): onAction(): -> cancelAndLeave()"
                            , false, false, "UIControlManager");

                    cancelAndLeave ();

                    return;
                }

                // A press on the dimmed primary button, possible only during onboarding while
                // loading, does nothing.
                if (!primaryEnabled ()) {

                    L.log (LOG_TAG, "setNavigation(): onAction(): PRIMARY : кнопка приглушена : нажатие пустое"
                            , false, false, "Channels");

                    return;
                }

                // With DONE the primary button is Continue; the only other enabled case is ERROR,
                // where it is Repeat and retries the load below.
                if (status == DONE) {

                    L.log (LOG_TAG, "setNavigation(): onAction(): PRIMARY : DONE : -> onPlaylistReady()"
                            , false, false, "Channels");

                    onPlaylistReady ();

                    return;
                }

                L.log (LOG_TAG, "setNavigation(): onAction(): PRIMARY : status = ERROR : -> fetchChannels()"
                        , false, false, "Channels");

                // Switches to the loading state and redraws before fetching, so the running state
                // is on screen until a result callback arrives.
                status = LOADING;
                activeUI = focusNode ();

                drawUI ();

                ChannelsManager.shared().fetchChannels();
            }
        });

        // The graph is loaded before start, and start uses the activeUI computed in onViewCreated.
        uiControlManager.load (ChannelsLoadingFocusGraph.build ());
        uiControlManager.start (activeUI);

		// Pointer input on each button is routed to the same control id as the keys.
		pointer = new AnyPlayer2PointerBridge (uiControlManager, pointerRoot ());
		pointer.bind (primaryTv, PRIMARY_UI);
		pointer.bind (backTv, BACK_UI);
    }

    /**
     * During onboarding leaving goes back to playlist choice. Otherwise, with loaded channels and
     * a MainActivity host it opens the root screen; it calls closeApp only with no channels, the
     * exit lock on and no lock password; every other case calls exitAppWithLock.
     */
    private void cancelAndLeave () {

        if (isOnboardingSurface ()) {

            L.log (LOG_TAG, "cancelAndLeave(): мастер : -> PlaylistChoiceFragment", "Channels", 1);

            changeFragment (new PlaylistChoiceFragment (), "PlaylistChoiceFragment");

            return;
        }

        FragmentActivity act = getActivity ();

        if (!hasCachedChannels () || !(act instanceof MainActivity)) {

            if (hasCachedChannels () || !ExitLock.isEnabled () || ExitLock.hasPassword ()) {

                L.log (LOG_TAG, "cancelAndLeave(): вне мастера : -> exitAppWithLock()", "Channels", 1);

                exitAppWithLock ();

                return;
            }

            L.log (LOG_TAG, "cancelAndLeave(): вне мастера : кеша нет : запрет без пароля : -> closeApp()", "Channels", 1);

            closeApp ();

            return;
        }

        L.log (LOG_TAG, "cancelAndLeave(): вне мастера : кеш есть : -> openRootScreen()", "Channels", 1);

        ((MainActivity) act).openRootScreen ();
    }

    /**
     * Load finished: clears the shared flag, recomputes focus for the ready state and redraws,
     * which may move on at once outside onboarding.
     */
    @Override public void channelsUpdatingDone  () {

		super.channelsUpdatingDone ();

        L.log (LOG_TAG, "channelsUpdatingDone(): status = DONE : drawUI()", "Channels");

        playlistLoading = false;
        status = DONE;
        activeUI = focusNode ();

        drawUI ();
    }

    @Override public void channelsUpdatingErrorShow (String title, String text) {
		
		super.channelsUpdatingErrorShow (title, text);

        L.log (LOG_TAG, "channelsUpdatingErrorShow(): Error! : " + title + " : " + text + " : status = ERROR", "Channels", 4);

		// Drops the "playlist" entry from AppStatusManager before the error is drawn.
		AppStatusManager.shared ().remove ("playlist");

        playlistLoading = false;
        status = ERROR;
        activeUI = focusNode ();

        drawUI ();
    }

	/**
	 * Keys are ignored until setNavigation has created the manager.
	 */
	@Override public boolean dispatchKeyEvent (KeyEvent event) {

		return uiControlManager != null && uiControlManager.dispatchKeyEvent (event);
	}
}
