/*
 * Shows a sign-in choice screen with two cards, one opening OttIdFragment and the other
 * QrLoginFragment, plus a row of language chips, and drives them from a remote's d-pad.
 * onViewCreated finds the views, builds the chips, attaches click and focus listeners, and paints
 * through renderCards, renderLanguageChips and renderDpadHint; these repainters run again on every
 * focus change so that strokes, fills and the hint caption follow focus. dispatchKeyEvent claims
 * the arrow, OK and back keys and, on key-up, routes them to move() and select(), which walk a
 * fixed focus graph of their own. lastCard is the shared state that lets "up" from the chips
 * return to the card last left. Choosing a quick chip stores the language, refreshes the locale
 * and rewrites every string in place without rebuilding the view.
 */
package com.velmevik.ui.activities.main.home;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.velmevik.R;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.lang.AnyPlayer2Languages;
import com.velmevik.main.setup.OnboardingSteps;
import com.velmevik.main.setup.OnboardingSurface;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.settings.AppLanguageFragment;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2Locale;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Onboarding step that chooses how to sign in: manual entry or phone (QR),
 * with a quick language row (RU/EN/DE plus an "other languages" tile) below.
 */
public final class LoginChoiceFragment extends BaseFragment implements OnboardingSurface
{
    /**
     * Position in this array is the chip index 0..2; OTHER_CHIP must equal its length (3), because
     * the other tile is appended after these chips and langChips.get(OTHER_CHIP) depends on that.
     */
    private final static String[] QUICK_LANGUAGES = { "ru", "en", "de" };
    // Smallest fraction of the designed text size autoShrink() may go down to.
    private final static float    SHRINK_FLOOR    = 0.75f;
    // Chip geometry used by chip() and pill().
    private final static int      CHIP_MIN_DP     =  28;
    private final static int      CHIP_PADDING_H_DP = 8;
    private final static int      CHIP_PADDING_V_DP = 6;
    private final static int      CHIP_GAP_DP     =  6;
    private final static int      CHIP_RADIUS_DP  = 10;
    private final static float    CHIP_TEXT_SP    = 12f;
    // The "OTHER LANGUAGES" tile sits right after RU/EN/DE.
    private final static int      OTHER_CHIP      =  3;
    private final static int      FOCUS_RING_ALPHA = 0x40; // ~25% alpha of the accent-colored focus ring

    private TextView brandTv;
    private TextView stepTv, titleTv;
    private TextView subtitleTv;
    private TextView langTitleTv, langHintTv, dpadHintTv;
    private LinearLayout langBar;
    private LinearLayout langRow;
    private View manualCard, phoneCard;
    private TextView manualIcon, phoneIcon, manualChevron, phoneChevron;
    private TextView manualTitleTv, manualHintTv, phoneTitleTv, phoneHintTv;
    private final List<TextView> langChips = new ArrayList<>();
    /**
     * Target of DPAD_UP from the chip row; move() and focus() update it whenever focus is on or
     * goes to a card.
     */
    private View lastCard;
    /**
     * Created in bindPointer() and released in onDestroyView().
     */
    private AnyPlayer2PointerBridge pointer;

    @Override
    public boolean isOnboardingSurface() { return true; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_choice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        brandTv = view.findViewById(R.id.setupHeaderBrand);
        // renderBrand() returns early while brandTv is null, so it must run after this lookup.
        renderBrand();
        stepTv = view.findViewById(R.id.setupHeaderStep);
        stepTv.setText(OnboardingSteps.label(OnboardingSteps.Screen.LOGIN_CHOICE));
        titleTv = view.findViewById(R.id.setupHeaderTitle);
        titleTv.setText(getStringUI(R.string.anyplayer2_login_choice_title));
        subtitleTv = view.findViewById(R.id.loginChoiceSubtitle);
        manualTitleTv = view.findViewById(R.id.loginManualTitle);
        manualHintTv = view.findViewById(R.id.loginManualHint);
        phoneTitleTv = view.findViewById(R.id.loginPhoneTitle);
        phoneHintTv = view.findViewById(R.id.loginPhoneHint);
        langTitleTv = view.findViewById(R.id.loginChoiceLangTitle);
        langHintTv = view.findViewById(R.id.loginChoiceLangHint);
        dpadHintTv = view.findViewById(R.id.dpadHintTv_LoginChoiceFrag);
        // Set up before any text is assigned, so the localized hint that renderDpadHint writes
        // later is fitted within the shrink range.
        autoShrink(dpadHintTv, R.dimen.anyplayer2_ts_setup_dpad_hint);
        langBar = view.findViewById(R.id.loginChoiceLangBar);
        langRow = view.findViewById(R.id.loginChoiceLangRow);
        // Needs langRow, and must run before renderLanguageChips() and bindPointer(), both of
        // which iterate langChips.
        buildLanguageChips();
        manualCard = view.findViewById(R.id.loginManualCard);
        phoneCard = view.findViewById(R.id.loginPhoneCard);
        manualIcon = view.findViewById(R.id.loginManualIcon);
        phoneIcon = view.findViewById(R.id.loginPhoneIcon);
        manualChevron = view.findViewById(R.id.loginManualChevron);
        phoneChevron = view.findViewById(R.id.loginPhoneChevron);
        // Card that "up" from the language row returns to.
        lastCard = manualCard;

        manualCard.setOnClickListener(v -> { changeFragment(new OttIdFragment(), "OttIdFragment"); });
        phoneCard.setOnClickListener(v -> { changeFragment(new QrLoginFragment(), "QrLoginFragment"); });
        // Both cards are repainted on either listener, so the card that lost focus and the one
        // that gained it are both restyled.
        manualCard.setOnFocusChangeListener((v, h) -> { renderCards(); });
        phoneCard.setOnFocusChangeListener((v, h) -> { renderCards(); });
        renderCards();
        renderLanguageChips();
        renderDpadHint();
        // Runs after the chips exist so that they are included among the views bound for pointer
        // focus.
        bindPointer();

        // Deferred to a posted runnable so that the initial focus request happens after the view
        // is attached and laid out; the card focus listener does not update the hint, so it is
        // repainted here explicitly.
        view.post(() -> {
            if (!isAdded()) return; // detached before the frame ran
            manualCard.requestFocus();
            renderCards();
            renderDpadHint();
        });
    }

    private void bindPointer() {
        pointer = new AnyPlayer2PointerBridge(pointerRoot());
        pointer.bindFocus(manualCard);
        pointer.bindFocus(phoneCard);
        for (TextView c : langChips)
            pointer.bindFocus(c);
    }

    @Override
    public void onDestroyView() {
        // Dropped with the view so that a recreated view gets a new bridge bound to its own cards
        // and chips.
        if (pointer != null) { pointer.clear(); pointer = null; }
        super.onDestroyView();
    }

    // ---- focus styling --------------------------------------------------

    private void renderCards() {
        renderCard(manualCard, manualIcon, manualChevron, manualCard != null && manualCard.hasFocus());
        renderCard(phoneCard, phoneIcon, phoneChevron, phoneCard != null && phoneCard.hasFocus());
        // The language bar background does not depend on focus, but it is rebuilt on every card
        // repaint.
        if (langBar != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(dp(14));
            bg.setColor(getColor(R.color.anyplayer2_surface_1));
            langBar.setBackground(bg);
        }
    }

    private void renderCard(View card, TextView icon, TextView chevron, boolean focused) {
        if (card == null) return;
        final int accent = AnyPlayer2Theme.accent();
        // Example: 1.5dp at a density of 2 gives 3.0px, which rounds to a 3px ring.
        final int ring = Math.round(Utils.dpToPixelsFloat(1.5f)); // focus-ring thickness
        final int r = dp(16), stroke2 = dp(2);
        GradientDrawable ringDr = new GradientDrawable();
        ringDr.setShape(GradientDrawable.RECTANGLE);
        // The ring's radius is r plus the ring width, so it stays concentric with the body, which
        // is inset by the ring width on every side.
        ringDr.setCornerRadius(r + ring);
        ringDr.setColor(Color.TRANSPARENT);
        // Keeps the accent's RGB and replaces its alpha: an accent of 0xFF3366CC becomes
        // 0x403366CC, about 25% opacity. An unfocused card gets a transparent ring.
        ringDr.setStroke(ring, focused ? (0x00FFFFFF & accent) | (FOCUS_RING_ALPHA << 24) : Color.TRANSPARENT);
        GradientDrawable body = new GradientDrawable();
        body.setShape(GradientDrawable.RECTANGLE);
        body.setCornerRadius(r);
        body.setColor(getColor(R.color.anyplayer2_surface_1));
        body.setStroke(stroke2, focused ? accent : getColor(R.color.anyplayer2_outline));
        LayerDrawable card2 = new LayerDrawable(new Drawable[] { ringDr, body });
        // The inset is reserved even when the ring is transparent, so the card content does not
        // shift when focus changes.
        card2.setLayerInset(1, ring, ring, ring, ring);
        card.setBackground(card2);

        // Neutral tile with an accent glyph.
        if (icon != null) {
            GradientDrawable tile = new GradientDrawable();
            tile.setShape(GradientDrawable.RECTANGLE);
            tile.setCornerRadius(dp(14));
            tile.setColor(getColor(R.color.anyplayer2_surface_2));
            icon.setBackground(tile);
            icon.setTextColor(accent);
        }
        if (chevron != null)
            chevron.setTextColor(focused ? accent : getColor(R.color.anyplayer2_outline_strong));
    }

    /** AnyPlayer2 mark: default-color wordmark with the ▶ drawn in the accent. */
    private void renderBrand() {
        if (brandTv == null)
            return;
        SpannableString s = new SpannableString(getStringUI(R.string.anyplayer2_brand_mark));
        // Finds the first ▶; if the brand string has none, the text is shown with no accent span.
        int at = s.toString().indexOf('\u25B6');
        if (at >= 0)
            s.setSpan(new ForegroundColorSpan(AnyPlayer2Theme.accent()), at, at + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        brandTv.setText(s);
        brandTv.setTypeface(AnyPlayer2Theme.typeface(requireContext()), Typeface.NORMAL);
    }

    private void renderDpadHint() {
        if (dpadHintTv == null)
            return;
        dpadHintTv.setTypeface(AnyPlayer2Theme.typeface(requireContext()), Typeface.BOLD);
        dpadHintTv.setText(getStringUI(dpadHint()));
    }

    /** Caption for the focused element: the cards, a quick chip, or the OTHER tile. */
    private int dpadHint() {
        // indexOf gives -1 for a null focus or any view outside the row, so the card caption is
        // the fallback; the hint thus depends on the focused view, not on the selected language.
        int i = langChips.indexOf(currentFocus());
        if (i == OTHER_CHIP)
            return R.string.anyplayer2_login_choice_dpad_lang_other;
        if (i >= 0)
            return R.string.anyplayer2_login_choice_dpad_lang;
        return R.string.anyplayer2_login_choice_dpad_cards;
    }

    private View currentFocus() {
        // Returns null when the fragment is detached, which callers treat as "no chip and no card
        // focused".
        return getActivity() == null ? null : requireActivity().getCurrentFocus();
    }

    // ---- language row ---------------------------------------------------

    private void buildLanguageChips() {
        // Clearing both lists keeps the list index equal to the row position and prevents
        // duplicate chips if this method is called again.
        langRow.removeAllViews();
        langChips.clear();
        for (int i = 0; i < QUICK_LANGUAGES.length; i++) {
            // A final copy of i for the click lambda below.
            final int idx = i;
            TextView chip = chip(i, QUICK_LANGUAGES[i].toUpperCase(Locale.ROOT));
            chip.setOnClickListener(v -> { applyLanguage(QUICK_LANGUAGES[idx]); });
            langRow.addView(chip);
            langChips.add(chip);
        }

        // The full list stays one click away.
        TextView other = chip(OTHER_CHIP, getStringUI(R.string.anyplayer2_login_choice_other_languages));
        // Opens the full list through changeFragment, the same way the cards open their steps.
        other.setOnClickListener(v -> { openFullLanguageList(); });
        langRow.addView(other);
        langChips.add(other);
    }

    private TextView chip(int i, String text) {
        TextView chip = new TextView(requireContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only chips after the first get a leading gap, so the row starts flush.
        if (i > 0)
            lp.setMarginStart(dp(CHIP_GAP_DP));
        chip.setLayoutParams(lp);
        chip.setMinWidth(dp(CHIP_MIN_DP));
        chip.setMinHeight(dp(CHIP_MIN_DP));
        chip.setPadding(dp(CHIP_PADDING_H_DP), dp(CHIP_PADDING_V_DP), dp(CHIP_PADDING_H_DP), dp(CHIP_PADDING_V_DP));
        chip.setGravity(Gravity.CENTER);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, CHIP_TEXT_SP);
        chip.setIncludeFontPadding(false);
        chip.setMaxLines(1);
        chip.setText(text);
        chip.setFocusable(true);
        // Lets a chip take focus even in touch mode, so the pointer and d-pad focus logic can land
        // on it.
        chip.setFocusableInTouchMode(true);
        chip.setClickable(true);
        // Every chip repaints the whole row, because the focus stroke moves from the old chip to
        // the new one.
        chip.setOnFocusChangeListener((v, h) -> { renderLanguageChips(); renderDpadHint(); });
        return chip;
    }

    /** One-glance "current language" - accent fill, the rest muted. */
    private void renderLanguageChips() {
        if (langChips.isEmpty())
            return;
        final int accent = AnyPlayer2Theme.accent();
        final int onAccent = AnyPlayer2Theme.onAccent();
        final Typeface typeface = AnyPlayer2Theme.typeface(requireContext());
        // The fill marks the stored language and the stroke marks focus. Example: with language
        // "de", sel is 2, so DE is accent-filled and bold; if EN holds focus, it alone gets a 1dp
        // text_primary stroke over its muted fill.
        final int sel = selectedChip();
        for (int i = 0; i < langChips.size(); i++) {
            TextView chip = langChips.get(i);
            final boolean isSel = (i == sel);
            chip.setTypeface(typeface, isSel ? Typeface.BOLD : Typeface.NORMAL);
            int fill = isSel ? accent : getColor(R.color.anyplayer2_surface_2);
            chip.setBackground(pill(fill, chip.hasFocus() ? getColor(R.color.anyplayer2_text_primary) : Color.TRANSPARENT));
            chip.setTextColor(isSel ? onAccent : getColor(R.color.anyplayer2_text_secondary));
        }
        // The "OTHER LANGUAGES" label follows the new UI language as well.
        final TextView other = langChips.get(OTHER_CHIP);
        other.setText(getStringUI(R.string.anyplayer2_login_choice_other_languages));
    }

    /** Quick-row slot of the active language, or the OTHER tile if off-row. */
    private int selectedChip() {
        // Example: "en" matches slot 1; "fr" matches nothing and yields 3, so the other-languages
        // tile is highlighted.
        String lang = Utils.getLanguage2();
        for (int i = 0; i < QUICK_LANGUAGES.length; i++)
            if (QUICK_LANGUAGES[i].contentEquals(lang))
                return i;
        return OTHER_CHIP;
    }

    /**
     * Stores the chosen language, marks it as selected and reloads this
     * step's texts in it.
     */
    private void applyLanguage(String id) {
        // If id matches Utils.getLanguage(), nothing is stored, refreshed or repainted.
        if (id.contentEquals(Utils.getLanguage()))
            return;
        Project.getProject().getDBManager().setSettingsValue("app_language", id);
        // Stores a fixed marker value next to the chosen language.
        Project.getProject().getDBManager().setSettingsValue("app_language_selected", "\u0414\u0410");
        // The language's entry is looked up through its index; a library filter is added only when
        // that entry defines one.
        final String library = AnyPlayer2Languages.at(AnyPlayer2Languages.indexOf(id)).libraryFilter;
        if (library != null)
            Utils.addLibraryLanguagesFilter(library);
        // The order matters: the language resource and locale are refreshed first, so
        // reloadTexts() and the chip repaint read strings in the new language.
        Utils.setLanguageResource("LoginChoiceFragment");
        AnyPlayer2Locale.refresh(requireContext());
        reloadTexts();
        renderLanguageChips();
    }

    /** Re-reads every string owned by this layout after AnyPlayer2Locale refresh(). */
    private void reloadTexts() {
        // Every localized view in this layout must be set here, or it keeps the previous language
        // until the view is recreated.
        stepTv.setText(OnboardingSteps.label(OnboardingSteps.Screen.LOGIN_CHOICE));
        titleTv.setText(getStringUI(R.string.anyplayer2_login_choice_title));
        subtitleTv.setText(getStringUI(R.string.anyplayer2_login_choice_subtitle));
        manualTitleTv.setText(getStringUI(R.string.anyplayer2_login_manual));
        manualHintTv.setText(getStringUI(R.string.anyplayer2_login_manual_hint));
        phoneTitleTv.setText(getStringUI(R.string.anyplayer2_login_phone));
        phoneHintTv.setText(getStringUI(R.string.anyplayer2_login_phone_hint));
        langTitleTv.setText(getStringUI(R.string.anyplayer2_login_choice_lang_title));
        langHintTv.setText(getStringUI(R.string.anyplayer2_lang_hint));
        renderDpadHint();
        renderBrand();
    }

    private void openFullLanguageList() {
        changeFragment(AppLanguageFragment.forWizard(), "AppLanguageFragment");
    }

    private int dp(int v) { return Utils.dpToPixels(v); }

    /**
     * Auto-sizes a localized line between SHRINK_FLOOR of its designed
     * dimension {@code dimenRes} and the full designed size.
     */
    private void autoShrink(TextView tv, int dimenRes) {
        // Example: a 20px dimension allows sizes from (int)(20 * 0.75) = 15px up to 20px in 1px
        // steps; Math.max keeps the minimum at 1 when a tiny dimension would round down to 0.
        int hi = getResources().getDimensionPixelSize(dimenRes);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv,
                Math.max(1, (int)(hi * SHRINK_FLOOR)), hi, 1, TypedValue.COMPLEX_UNIT_PX);
    }

    private GradientDrawable pill(int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(dp(CHIP_RADIUS_DP));
        g.setColor(fill);
        // A transparent stroke value means "no stroke", so unfocused chips draw only their fill.
        if (stroke != Color.TRANSPARENT)
            g.setStroke(dp(1), stroke);
        return g;
    }

    // ---- d-pad ----------------------------------------------------------

    // Consume the d-pad, OK and back keys; every other key is left unhandled.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Unhandled keys return false and are left to other handlers.
        if (!isHandledKey(event.getKeyCode()))
            return false;

        // Actions fire only on key-up; key-down and repeat events of handled keys are still
        // consumed, so holding an arrow moves focus once, on release.
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE:
                    // Back closes the app from this step rather than returning to an earlier one.
                    closeApp();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
                    select();
                    return true;
                default:
                    // Only the four arrow keys reach this point, because isHandledKey filtered
                    // everything else.
                    move(event.getKeyCode());
            }
        }

        return true; // claim the handled keys on every action
    }

    private static boolean isHandledKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;
    }

    private void select() {
        final View focused = currentFocus();
        final int chip = langChips.indexOf(focused);
        // Clicking the focused chip gives the same result as a tap.
        if (chip >= 0) {
            focused.performClick(); // chips own their action
            // The other tile is excluded because its click replaces this fragment.
            if (chip != OTHER_CHIP)
                focused.requestFocus(); // keep focus on the chip after the row re-renders
            return;
        }
        // With any other view focused, or no view focused, OK does nothing.
        if (focused == manualCard || focused == phoneCard)
            focused.performClick();
    }

    private void move(int keyCode) {
        final View focused = currentFocus();
        final int chip = langChips.indexOf(focused);
        if (chip >= 0) {
            // Left on the first chip and right on the last chip do nothing, and down on a chip is
            // ignored.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && chip > 0)
                focus(langChips.get(chip - 1));
            else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && chip < langChips.size() - 1)
                focus(langChips.get(chip + 1));
            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                focus(lastCard != null ? lastCard : manualCard); // back to the card you left
            return;
        }

        // On a card: left/right swap between the cards, down joins the
        // language chip of the active language (OTHER when it is off-row).
        if (focused == phoneCard) {
            // Recorded before acting, so moving down into the chips later returns here with up;
            // right from this card does nothing.
            lastCard = phoneCard;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                focus(manualCard);
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                focus(langChips.get(selectedChip()));
            return;
        }

        // Reached when focus is on the manual card, on no view, or on a view outside the graph.
        // Example: with nothing focused, up falls through to the last branch and focuses the
        // manual card; on the manual card itself, up does nothing.
        lastCard = manualCard; // the card to return to from the chips
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
            focus(phoneCard);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            focus(langChips.get(selectedChip()));
        else if (focused != manualCard)
            focus(manualCard);
    }

    private void focus(View v) {
        if (v == null)
            return;
        // Because focus() records the card too, the assignments in move() matter mainly for moves
        // from a card into the chips.
        if (v == manualCard || v == phoneCard)
            lastCard = v; // remember the card for returning from the chips
        v.requestFocus();
        // The repaint is explicit because requesting focus on a view that already holds it fires
        // no focus listener, yet the styling and hint must still be current.
        renderCards();
        renderLanguageChips();
        renderDpadHint();
    }
}
