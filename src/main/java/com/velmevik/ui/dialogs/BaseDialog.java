package com.velmevik.ui.dialogs;

import android.app.DialogFragment;
import android.view.View;

import com.velmevik.ui.theme.AnyPlayer2Motion;

/** Applies the shared AnyPlayer2 button-focus scaling to dialog actions. */
public class BaseDialog extends DialogFragment {

    /** Scales a dialog button to 1.02x while it has focus. */
    public static void renderButtonFocus(View button, boolean focused) {
        // Both focus states pass through the shared helper, so every dialog button uses the same
        // 1.02 factor.
        AnyPlayer2Motion.focusScale(button, focused, 1.02f);
    }
}
