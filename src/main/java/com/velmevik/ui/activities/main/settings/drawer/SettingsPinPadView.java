/*
 * Builds a PIN entry panel from code: a header with label and dots, an error line, a 3x4 key grid
 * and a remove button, all driven by an AccessPinController. Each key or button press calls the
 * controller, then afterAction either reports completion through the Listener or redraws via
 * render. render copies the controller's state into the views and rewires the D-pad focus routes,
 * since the remove button can show or hide. Keys are stored in creation order, and the focus
 * wiring and the description updates rely on that fixed order.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.ui.controls.AnyPlayer2Accessibility;
import com.velmevik.ui.theme.AnyPlayer2PinPad;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * PIN pad: masked field on top, digit grid with explicit focus routes
 * so every key is reachable with the D-pad.
 */
final class SettingsPinPadView extends LinearLayout {
    /**
     * Called once the controller is no longer active, from render or afterAction.
     */
    interface Listener { void onFinished(); }

    private final AccessPinController controller;
    private final Listener listener;
    private final TextView fieldLabel;
    private final LinearLayout header;
    private final TextView error, remove;
    private final LinearLayout dots;
    /**
     * Creation order: digits 1 to 9 at indices 0 to 8, then backspace (9), 0 (10) and submit (11).
     */
    private final List<TextView> keys = new ArrayList<>();

    SettingsPinPadView(Context context, AccessPinController controller, Listener listener) {
        super(context);
        this.controller = controller;
        this.listener = listener;
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(8), dp(14), dp(14));
        header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, matchWrap());
        fieldLabel = text(15, Gravity.START);
        header.addView(fieldLabel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER_VERTICAL);
        // Hidden from accessibility because render puts the filled count into the header's content
        // description instead.
        dots.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(dots, wrapWrap());
        AnyPlayer2PinPad.bindDots(dots);
        NicePlayerSettingsPinIndicators.apply(header, fieldLabel, dots);
        error = text(13, Gravity.CENTER_VERTICAL | Gravity.START);
        error.setTextColor(getContext().getColor(R.color.anyplayer2_error));
        error.setMinHeight(dp(30));
        // Polite live region so new error text is announced without interrupting speech.
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LayoutParams errorParams = matchWrap();
        errorParams.topMargin = dp(4);
        addView(error, errorParams);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        grid.setRowCount(4);
        LayoutParams gridParams = wrapWrap();
        gridParams.topMargin = dp(4);
        gridParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(grid, gridParams);
        // Grid order follows the keys list, so the layout and the index-based focus math stay in
        // step.
        for (int digit = 1; digit <= 9; digit++) addDigit(grid, digit);
        addAction(grid, "backspace",
                IPTVApplication.getStringUI(SettingsPinPadLabels.eraseKeyLabel()), controller::erase);
        addDigit(grid, 0);
        addAction(grid, "check",
                IPTVApplication.getStringUI(SettingsPinPadLabels.submitKeyLabel()), controller::submit);
        remove = text(16, Gravity.CENTER);
        remove.setText(IPTVApplication.getStringUI(SettingsPinPadLabels.removeButtonLabel()));
        remove.setMinHeight(dp(52));
        remove.setFocusable(true);
        remove.setFocusableInTouchMode(true);
        remove.setClickable(true);
        remove.setOnClickListener(view -> { controller.remove(); afterAction(); });
        remove.setOnHoverListener(this::focusOnHover);
        remove.setOnFocusChangeListener((view, focused) -> AnyPlayer2PinPad.pill(view, focused));
        LayoutParams removeParams = match(dp(52));
        removeParams.topMargin = dp(10);
        addView(remove, removeParams);
        // If the controller is already inactive, this calls the listener before the constructor
        // returns.
        render();
    }

    void render() {
        if (!controller.isActive()) {
            listener.onFinished();
            return;
        }
        fieldLabel.setText(IPTVApplication.getStringUI(controller.fieldLabelRes()));
        AnyPlayer2PinPad.setDots(dots, controller.filled());
        // Spoken form is the label plus one bullet per filled digit, so the count is announced but
        // never the digits.
        StringBuilder description = new StringBuilder(IPTVApplication.getStringUI(controller.fieldLabelRes()))
                .append(": ");
        for (int i = 0; i < controller.filled(); i++) description.append('\u2022');
        header.setContentDescription(description);
        int errorRes = controller.errorRes();
        error.setText(errorRes == 0 ? null : IPTVApplication.getStringUI(errorRes));
        // INVISIBLE rather than GONE keeps the error line's 30 dp height, so the grid does not
        // shift when an error appears.
        error.setVisibility(errorRes == 0 ? View.INVISIBLE : View.VISIBLE);
        remove.setVisibility(controller.removeVisible() ? View.VISIBLE : View.GONE);
        remove.setText(IPTVApplication.getStringUI(SettingsPinPadLabels.removeButtonLabel()));
        AnyPlayer2PinPad.pill(remove, remove.hasFocus());
        wireFocusLoop();
        // Index size-3 is backspace and size-1 is the submit key; the submit description follows
        // controller.primaryLabelRes, which can differ from the label set at creation.
        if (!keys.isEmpty()) {
            keys.get(keys.size() - 3).setContentDescription(
                    IPTVApplication.getStringUI(SettingsPinPadLabels.eraseKeyLabel()));
            TextView primary = keys.get(keys.size() - 1);
            primary.setContentDescription(IPTVApplication.getStringUI(controller.primaryLabelRes()));
        }
    }

    /**
     * The first key is digit 1; does nothing before keys are built.
     */
    void requestInitialFocus() {
        if (!keys.isEmpty()) keys.get(0).requestFocus();
    }

    /** Hardware digit: same path as a key press. */
    void inputDigit(int digit) {
        controller.digit(digit);
        afterAction();
    }

    /** Unbind clicks, hover and focus listeners before the keypad is discarded. */
    void destroy() {
        for (TextView key : keys) {
            key.setOnClickListener(null);
            key.setOnHoverListener(null);
            key.setOnFocusChangeListener(null);
        }
        remove.setOnClickListener(null);
        remove.setOnHoverListener(null);
        remove.setOnFocusChangeListener(null);
        AnyPlayer2Accessibility.removeAllViewsSafely(this);
    }

    private void addDigit(GridLayout grid, int digit) {
        addKey(grid, String.valueOf(digit), String.valueOf(digit), () -> controller.digit(digit));
    }

    private void addAction(GridLayout grid, String icon, String description, Runnable action) {
        addKey(grid, icon, description, action);
    }

    private void addKey(GridLayout grid, String label, String description, Runnable action) {
        TextView key = text(16, Gravity.CENTER);
        key.setText(label);
        key.setContentDescription(description);
        // Action keys pass icon names instead of digits; with the Material Symbols font the name
        // renders as the glyph.
        boolean icon = !Character.isDigit(label.charAt(0));
        if (icon) {
            key.setTypeface(ResourcesCompat.getFont(
                    getContext(), R.font.material_symbols_rounded));
        }
        key.setFocusable(true);
        key.setFocusableInTouchMode(true);
        key.setClickable(true);
        // Every press goes through afterAction so the view either closes or redraws with the new
        // state.
        key.setOnClickListener(view -> { action.run(); afterAction(); });
        key.setOnHoverListener(this::focusOnHover);
        key.setOnFocusChangeListener((view, focused) ->
                AnyPlayer2PinPad.key(view, focused, false, icon));
        // Layout parameters come from the key's index at insertion, before it is appended to keys.
        GridLayout.LayoutParams params = NicePlayerSettingsPinKeys.parameters(key, keys.size());
        grid.addView(key, params);
        AnyPlayer2PinPad.key(key, false, false, icon);
        keys.add(key);
    }

    private void afterAction() {
        if (!controller.isActive()) listener.onFinished();
        else render();
    }

    /** Rows wrap left/right; the top and bottom rows connect through the remove button when shown. */
    private void wireFocusLoop() {
        if (keys.isEmpty()) return;
        // next-focus routes are set by view id, so the remove button and keys get generated ids on
        // first wiring and keep them.
        if (remove.getId() == View.NO_ID) remove.setId(View.generateViewId());
        for (TextView key : keys) {
            if (key.getId() == View.NO_ID) key.setId(View.generateViewId());
        }
        boolean removeVisible = remove.getVisibility() == View.VISIBLE;
        // With 12 keys the zero key is index 10 and the last row starts at index 9.
        int leadingZero = keys.size() - 2;
        int lastRowStart = ((keys.size() - 1) / 3) * 3;
        for (int i = 0; i < keys.size(); i++) {
            TextView key = keys.get(i);
            int rowStart = (i / 3) * 3;
            int rowEnd = Math.min(rowStart + 2, keys.size() - 1);
            int column = i - rowStart;
            // Left and right wrap within a row: from digit 1 (index 0) left goes to digit 3 (index
            // 2).
            key.setNextFocusLeftId(keys.get(i == rowStart ? rowEnd : i - 1).getId());
            key.setNextFocusRightId(keys.get(i == rowEnd ? rowStart : i + 1).getId());
            if (i >= 3) {
                key.setNextFocusUpId(keys.get(i - 3).getId());
            } else {
                // Up from the top row mirrors to the same column of the last row; for the middle
                // column that is the zero key, replaced by the remove button when it is visible.
                int mirror = Math.min(lastRowStart + column, keys.size() - 1);
                View target = removeVisible && mirror == leadingZero
                        ? remove : keys.get(mirror);
                key.setNextFocusUpId(target.getId());
            }
            // Down from the last row goes to the remove button when visible, else wraps to the
            // same column in the top row.
            if (i + 3 < keys.size()) key.setNextFocusDownId(keys.get(i + 3).getId());
            else key.setNextFocusDownId(removeVisible ? remove.getId() : keys.get(column).getId());
        }
        // Remove goes up to the zero key and down to digit 2; left and right point at itself so
        // horizontal presses stay put.
        remove.setNextFocusUpId(keys.get(leadingZero).getId());
        remove.setNextFocusDownId(keys.get(1).getId());
        remove.setNextFocusLeftId(remove.getId());
        remove.setNextFocusRightId(remove.getId());
    }

    /**
     * Hover enter and move take focus so pointer and D-pad highlight the same key; returning false
     * leaves the event to default handling.
     */
    private boolean focusOnHover(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                || event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) view.requestFocus();
        return false;
    }

    private TextView text(int sizeSp, int gravity) {
        TextView view = new TextView(getContext());
        view.setGravity(gravity);
        view.setTextSize(sizeSp);
        view.setTextColor(getContext().getColor(R.color.anyplayer2_text_primary));
        view.setTypeface(AnyPlayer2Theme.typeface(getContext()));
        view.setIncludeFontPadding(false);
        return view;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams match(int height) {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    private LinearLayout.LayoutParams wrapWrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Whole dp values to pixels, rounded; at density 1.5, 14 dp gives 21 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
