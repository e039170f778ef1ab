/*
 * Handles the OTT ID onboarding screen on a d-pad TV. The ID is typed on a drawn on-screen
 * keyboard and checked with OttIdManager. When the provider accepts it, the ID goes to
 * OttIdAcceptance and the main activity opens. Focus is not Android view focus but the single int
 * activeUI: small constants for the fixed controls, LANG_UI + i for language chip i, and KEY_UI +
 * k for keyboard key k. dispatchKeyEvent changes activeUI through move() or acts on it through
 * activate(), and render() repaints every control from it. Touch clicks call the same methods, so
 * both input paths share the restoreRequested toggle and the checking flag.
 */
package com.velmevik.ui.activities.main.home;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.lang.AnyPlayer2LanguageChoice;
import com.velmevik.main.lang.AnyPlayer2Languages;
import com.velmevik.main.login.OttIdAcceptance;
import com.velmevik.main.managers.OttIdManager;
import com.velmevik.main.mobile.MobileSurface;
import com.velmevik.main.mobile.TimeFixEntry;
import com.velmevik.main.setup.OnboardingSteps;
import com.velmevik.main.setup.OnboardingSurface;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.dialogs.SubscriptionEndDlgFragment;
import com.velmevik.ui.activities.main.dialogs.WrongOttIdDlgFragment;
import com.velmevik.ui.activities.main.settings.TimeZoneFragment;
import com.velmevik.ui.controls.ChipFlowLayout;
import com.velmevik.ui.controls.edittext.TVEditText;
import com.velmevik.ui.controls.keyboard.DrawnKeyboardView;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding: the OTT ID typed with the drawn keyboard, checked with the provider, then stored
 * (OttIdAcceptance) and the program restarted into the normal start.
 */
public class OttIdFragment extends BaseFragment implements OnboardingSurface {
    private static final String LOG_TAG = "OttIdFrag";
    /**
     * Focus codes for the fixed controls. Chips take 50 + index and keys take 100 + index, so the
     * two ranges stay apart while there are fewer than 50 language chips.
     */
    private static final int FIELD_UI = 1;
    private static final int SYNC_UI = 2;
    private static final int TIME_UI = 3;
    private static final int NOTE_UI = 4;
    private static final int BACK_UI = 5;
    private static final int NEXT_UI = 6;
    private static final int LANG_UI = 50;
    private static final int KEY_UI = 100;

    @BindView(R.id.setupHeaderStep) TextView stepTv;
    @BindView(R.id.setupHeaderBrand) TextView brandTv;
    @BindView(R.id.setupHeaderTitle) TextView welcomeTv;
    @BindView(R.id.ottLabelTv_OttIdFrag) TextView ottLabelTv;
    @BindView(R.id.dpadHintTv_OttIdFrag) TextView dpadHintTv;
    @BindView(R.id.ottIdEt_OttIdFrag) TVEditText ottIdEt;
    @BindView(R.id.keyboardLl_OttIdFrag) DrawnKeyboardView keyboardView;
    @BindView(R.id.nextBtnTv_OttIdFrag) TextView nextBtnTv;
    @BindView(R.id.backBtnTv_OttIdFrag) TextView backBtnTv;
    @BindView(R.id.synchronizationIv_WelcomeAct) FrameLayout synchronizationTrackFl;
    @BindView(R.id.synchronizationKnobV_OttIdFrag) View synchronizationKnobV;
    @BindView(R.id.synchronizationTv_WelcomeAct) TextView synchronizationTv;
    @BindView(R.id.synchronizationV_WelcomeAct) View synchronizationV;
    @BindView(R.id.noteTitleTv_OttIdFrag) TextView noteTitleTv;
    @BindView(R.id.noteTv_OttIdFrag) TextView noteTv;
    @BindView(R.id.langLl_OttIdFrag) ChipFlowLayout langLl;
    @BindView(R.id.langCapTv_OttIdFrag) TextView langCapTv;
    @BindView(R.id.timeTv_OttIdFrag) TextView timeTv;
    @BindView(R.id.noteLl_OttIdFrag) LinearLayout noteLl;
    @BindView(R.id.settingsLl_OttIdFrag) LinearLayout settingsLl;
    @BindView(R.id.syncNoteTv_OttIdFrag) TextView syncNoteTv;
    @BindView(R.id.changeTimeBtnTv_OttIdFrag) TextView changeTimeBtnTv;

    /**
     * Each chip sits at the same index as its language in AnyPlayer2Languages. render() relies on
     * this to mark the current language and the focused chip.
     */
    private final List<TextView> langChips = new ArrayList<>();
    /**
     * Focus starts on the ID field, so the first OK press moves focus onto the keyboard through
     * focusKeys().
     */
    private int activeUI = FIELD_UI;
    /**
     * Set by the sync switch and passed to OttIdAcceptance.accept together with the ID once the
     * provider accepts it.
     */
    private boolean restoreRequested;
    /**
     * True from the moment a check starts until onUi handles its answer. A second Next press in
     * between is ignored.
     */
    private boolean checking;

    @Override
    public boolean isOnboardingSurface() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ott_id, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NicePlayerWizardBrand.INSTANCE.install(view);
        keyboardView.setTightRowKeys(DrawnKeyboardView.WIZARD_KEYS);
        // The system keyboard is turned off, so the only way to change the text is
        // keyboardView.apply() through onKey().
        ottIdEt.setSystemKeyboardAllowed(false);
        // The field is pre-filled with the ID saved under the "ott_id" preference, so a returning
        // user only has to confirm it.
        ottIdEt.setText(Utils.getStringPref("ott_id"));
        synchronizationV.setOnClickListener(v -> toggleSync());
        noteLl.setOnClickListener(v -> openPlaylistChoice());
        // Each key's click goes through onKey with the key's index, the same path a d-pad OK takes
        // on KEY_UI + index.
        for (int i = 0; i < keyboardView.size(); i++) {
            final int index = i;
            keyboardView.keys().get(i).setOnClickListener(v -> onKey(index));
        }
        // The chips must exist before render() runs, because render() walks langChips to mark the
        // selected and focused chip.
        buildLanguageChips();
        reloadTexts();
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The zone label is refreshed on resume because TimeZoneFragment or the system date
        // settings, both opened from this screen, can change it.
        renderTime();
    }

    private void reloadTexts() {
        stepTv.setText(OnboardingSteps.label(OnboardingSteps.Screen.LOGIN_OTT_ID));
        welcomeTv.setText(getStringUI(R.string.welcome));
        ottLabelTv.setText(getStringUI(R.string.your_ott_id_code));
        nextBtnTv.setText(getStringUI(R.string.anyplayer2_ott_next));
        backBtnTv.setText(getStringUI(R.string.back));
        synchronizationTv.setText(getStringUI(R.string.anyplayer2_ott_sync));
        syncNoteTv.setText(getStringUI(R.string.anyplayer2_ott_sync_note));
        langCapTv.setText(getStringUI(R.string.anyplayer2_login_choice_lang_title));
        changeTimeBtnTv.setText(getStringUI(R.string.anyplayer2_wrong_time_fix));
        noteTitleTv.setText(getStringUI(R.string.anyplayer2_ott_playlist_title));
        noteTv.setText(getStringUI(R.string.anyplayer2_ott_playlist_note));
        renderTime();
    }

    private void renderTime() {
        // Returns when the bound views are absent, because reloadTexts() and onResume() can both
        // reach this method.
        if (timeTv == null) return;
        timeTv.setText(AnyPlayer2Time.zoneLabel(AnyPlayer2Time.zoneIndex()) + " · "
                + AnyPlayer2Time.utcLabel(AnyPlayer2Time.zone()));
    }

    private void buildLanguageChips() {
        // The layout and langChips are cleared together so chip i in the list always matches view
        // i and language i.
        langLl.removeAllViews();
        langChips.clear();
        for (int i = 0; i < AnyPlayer2Languages.count(); i++) {
            final int index = i;
            TextView chip = (TextView) getLayoutInflater().inflate(R.layout.item_ott_id_lang_chip, langLl, false);
            chip.setText(AnyPlayer2Languages.at(i).title);
            chip.setOnClickListener(v -> applyLanguage(index));
            langLl.addView(chip);
            langChips.add(chip);
        }
    }

    private void applyLanguage(int index) {
        // Texts are reloaded only when apply reports a change. render() runs either way, so the
        // chip selection and focus colour stay current.
        if (AnyPlayer2LanguageChoice.apply(requireContext(), index)) reloadTexts();
        render();
    }

    private void render() {
        if (ottIdEt == null) return;
        int accent = AnyPlayer2Theme.accent();
        int idle = getColor(R.color.anyplayer2_text_primary);
        // The field looks active while it has focus and while a keyboard key has focus, because
        // typing goes into it.
        ottIdEt.setActivated(activeUI == FIELD_UI || activeUI >= KEY_UI);
        // The keyboard receives the focused key's index, or -1 when focus is outside the keyboard.
        // For example, activeUI 103 highlights key 3.
        keyboardView.renderKeys(activeUI >= KEY_UI ? activeUI - KEY_UI : -1);
        // When the switch is on, the knob slides to the right end of its track: track width minus
        // knob width. For example, 120 − 40 gives 80 px.
        synchronizationKnobV.setTranslationX(restoreRequested
                ? synchronizationTrackFl.getWidth() - synchronizationKnobV.getWidth() : 0);
        synchronizationKnobV.setActivated(restoreRequested);
        synchronizationTv.setTextColor(activeUI == SYNC_UI ? accent : idle);
        String language = Utils.getLanguage();
        for (int i = 0; i < langChips.size(); i++) {
            TextView chip = langChips.get(i);
            // A chip is selected when its language code equals the current language from
            // Utils.getLanguage().
            chip.setSelected(AnyPlayer2Languages.at(i).code.equals(language));
            chip.setTextColor(activeUI == LANG_UI + i ? accent : idle);
        }
        changeTimeBtnTv.setTextColor(activeUI == TIME_UI ? accent : idle);
        noteTitleTv.setTextColor(activeUI == NOTE_UI ? accent : idle);
        backBtnTv.setTextColor(activeUI == BACK_UI ? accent : idle);
        nextBtnTv.setTextColor(activeUI == NEXT_UI ? accent : idle);
        dpadHintTv.setText(getStringUI(dpadHint()));
    }

    private int dpadHint() {
        // Picks the hint text for the focused area: keyboard keys, the time button, the Back/Next
        // pair, or anything else.
        if (activeUI >= KEY_UI) return R.string.anyplayer2_manual_login_dpad_key;
        if (activeUI == TIME_UI) return R.string.anyplayer2_manual_login_dpad_change;
        if (activeUI == BACK_UI || activeUI == NEXT_UI) return R.string.anyplayer2_manual_login_dpad_back;
        return R.string.anyplayer2_manual_login_dpad_field;
    }

    private void toggleSync() {
        restoreRequested = !restoreRequested;
        render();
    }

    private void onKey(int index) {
        // A key with this label runs the Next check instead of typing a character.
        if ("\u2713".equals(keyboardView.keyAt(index))) {
            onNextBtnTvClick();
            return;
        }
        // Every other key edits the field's text according to the key at this index.
        keyboardView.apply(index, ottIdEt.getText());
        render();
    }

    @OnClick(R.id.nextBtnTv_OttIdFrag)
    void onNextBtnTvClick() {
        final String ottId = ottIdEt.getText().toString().trim();
        // Nothing to check: the provider is not asked about an empty id.
        if (Utils.isEmpty(ottId)) {
            // The empty case is tested before the checking flag, so the empty-ID dialog appears
            // even while an earlier check is still pending.
            showWrongDlg(getStringUI(R.string.no_ott_id), getStringUI(R.string.your_ott_id_code), LOG_TAG, null);
            return;
        }
        // Ignores Next while a check is in flight, so one press sends one request.
        if (checking) return;
        checking = true;
        showProgress(true);
        // Each provider callback goes through onUi. onUi switches to the UI thread, clears
        // checking and the progress indicator, and then runs the action only while the fragment is
        // still added.
        new OttIdManager(ottId, new OttIdManager.IOttIdManagerCallback() {
            @Override
            public void onDone(String name, String expiration) {
                onUi(() -> {
                    L.log(LOG_TAG, "onDone(): OTT ID accepted", "OttId");
                    // The ID and the sync choice are stored first, and only then is the main
                    // activity opened.
                    OttIdAcceptance.accept(ottId, restoreRequested);
                    openMainActivity();
                });
            }

            @Override
            public void onExpired(String name) {
                onUi(() -> SubscriptionEndDlgFragment.newInstance(getStringUI(R.string.subscription_end), null)
                        .show(getParentFragmentManager(), SubscriptionEndDlgFragment.N));
            }

            @Override
            public void onNotExist(String name) {
                // The dialog's repeat option runs the whole check again with whatever text the
                // field holds at that moment.
                onUi(() -> WrongOttIdDlgFragment.newInstance(ottId, isRepeat -> {
                    if (isRepeat) onNextBtnTvClick();
                }).show(getParentFragmentManager(), WrongOttIdDlgFragment.N));
            }

            @Override
            public void onFail(String exception) {
                onUi(() -> {
                    // A failure with no internet offers a retry. With internet present, the
                    // failure is shown as a server problem.
                    if (Utils.internetNotAvailable()) {
                        showNoInternetDlg(isRepeat -> {
                            if (isRepeat) onNextBtnTvClick();
                        });
                    } else {
                        showWrongDlg(getStringUI(R.string.no_ott_id),
                                getStringUI(R.string.ott_id_no_server_internet), LOG_TAG, null);
                    }
                });
            }
        }).checkOttId();
    }

    private void onUi(Runnable action) {
        FragmentActivity act = getActivity();
        if (act == null) return;
        act.runOnUiThread(() -> {
            // checking and the progress indicator are cleared before the action runs, even when
            // the fragment is no longer added. A retry chosen from a dialog can therefore start a
            // new check.
            checking = false;
            showProgress(false);
            if (isAdded()) action.run();
        });
    }

    @OnClick(R.id.backBtnTv_OttIdFrag)
    void onBackBtnTvClick() {
        changeFragment(new LoginChoiceFragment(), "LoginChoiceFragment");
    }

    @OnClick(R.id.changeTimeBtnTv_OttIdFrag)
    void onChangeTimeBtnTvClick() {
        // MobileSurface decides from the UI mode whether the time fix opens the in-app time zone
        // screen or the system date settings.
        if (MobileSurface.timeFixEntry(getResources().getConfiguration().uiMode) == TimeFixEntry.APP_TIME_SCREEN) {
            changeFragment(new TimeZoneFragment(), "TimeZoneFragment");
            return;
        }
        // startActivity throws when no activity handles ACTION_DATE_SETTINGS. The exception is
        // caught so the screen stays where it is.
        try {
            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        } catch (Exception ex) {
            L.log(LOG_TAG, "onChangeTimeBtnTvClick(): Error! : ex = " + ex.getMessage(), "OttId", 4);
        }
    }

    private void openPlaylistChoice() {
        changeFragment(new PlaylistChoiceFragment(), "PlaylistChoiceFragment");
    }

    // ---- d-pad

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only arrows, OK/Enter and Back/Escape are consumed. Every other key returns false and
        // passes on.
        int code = event.getKeyCode();
        boolean arrow = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
        boolean back = code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE;
        if (!arrow && !ok && !back) return false;
        // The down event of a handled key is consumed but does nothing; the action happens on key
        // up, so one press acts exactly once.
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        if (back) onBackBtnTvClick();
        else if (ok) activate();
        else move(code);
        render();
        return true;
    }

    private void activate() {
        // The checks run in this order because every key code (100 and up) is also at least
        // LANG_UI. NEXT_UI is the only code left for the final else.
        if (activeUI >= KEY_UI) onKey(activeUI - KEY_UI);
        else if (activeUI >= LANG_UI) applyLanguage(activeUI - LANG_UI);
        else if (activeUI == FIELD_UI) focusKeys();
        else if (activeUI == SYNC_UI) toggleSync();
        else if (activeUI == TIME_UI) onChangeTimeBtnTvClick();
        else if (activeUI == NOTE_UI) openPlaylistChoice();
        else if (activeUI == BACK_UI) onBackBtnTvClick();
        else onNextBtnTvClick();
    }

    private void focusKeys() {
        // Moves focus to the first focusable key. When the keyboard reports none (-1), focus does
        // not move.
        int first = keyboardView.firstFocusable();
        if (first >= 0) activeUI = KEY_UI + first;
    }

    private void move(int code) {
        // Turns the arrow into a step: left gives dx −1, right gives dx 1, up gives dy −1, down
        // gives dy 1, and the other axis stays 0.
        int dx = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
        int dy = code == KeyEvent.KEYCODE_DPAD_UP ? -1 : code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
        if (activeUI >= KEY_UI) {
            // Inside the keyboard, the keyboard view supplies the neighbour key. At an edge it
            // returns a negative value, and focus leaves: up goes to the field, down to Back,
            // right to the sync switch.
            int next = keyboardView.neighbour(activeUI - KEY_UI, dx, dy);
            if (next >= 0) activeUI = KEY_UI + next;
            else if (dy < 0) activeUI = FIELD_UI;
            else if (dy > 0) activeUI = BACK_UI;
            else if (dx > 0) activeUI = SYNC_UI;
            return;
        }
        if (activeUI >= LANG_UI) {
            // Left and right move between chips within range. For example, on chip 0 (code 50)
            // left gives −1, which is out of range, so nothing moves. Up leads to the sync switch
            // and down to the time button.
            int chip = activeUI - LANG_UI + dx;
            if (dx != 0 && chip >= 0 && chip < langChips.size()) activeUI = LANG_UI + chip;
            else if (dy < 0) activeUI = SYNC_UI;
            else if (dy > 0) activeUI = TIME_UI;
            return;
        }
        // The links between fixed controls: field down to keys or right to sync; sync down to the
        // first chip or left to the field; time up to the first chip or down to the note; note up
        // to time or left to Next; Back right to Next or up to the field; Next left to Back, right
        // to the note, or up to the field.
        switch (activeUI) {
            case FIELD_UI:
                if (dy > 0) focusKeys();
                else if (dx > 0) activeUI = SYNC_UI;
                break;
            case SYNC_UI:
                // Without any language chips, pressing down on the sync switch does nothing.
                if (dy > 0 && !langChips.isEmpty()) activeUI = LANG_UI;
                else if (dx < 0) activeUI = FIELD_UI;
                break;
            case TIME_UI:
                if (dy < 0 && !langChips.isEmpty()) activeUI = LANG_UI;
                else if (dy > 0) activeUI = NOTE_UI;
                break;
            case NOTE_UI:
                if (dy < 0) activeUI = TIME_UI;
                else if (dx < 0) activeUI = NEXT_UI;
                break;
            case BACK_UI:
                if (dx > 0) activeUI = NEXT_UI;
                else if (dy < 0) activeUI = FIELD_UI;
                break;
            default:
                if (dx < 0) activeUI = BACK_UI;
                else if (dx > 0) activeUI = NOTE_UI;
                else if (dy < 0) activeUI = FIELD_UI;
        }
    }
}
