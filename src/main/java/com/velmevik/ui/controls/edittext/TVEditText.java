/*
 * An EditText for remote or D-pad input that turns editor actions and pre-IME keys into calls on a
 * TVEditTextListener. The isKeyboardOpen flag decides how navigation keys are handled. While it is
 * false, onKeyPreIme swallows up, left and right, and sends down to onDownKey. It becomes true on
 * a center key-up when the system keyboard is allowed, or through setKeyboardOpen.
 * setSystemKeyboardAllowed controls soft input on focus and whether the view reports itself as a
 * text editor.
 */
package com.velmevik.ui.controls.edittext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velmevik.ui.theme.AnyPlayer2Cursor;

public class TVEditText extends EditText {

	public final static String LOG_TAG = "TVEditText";

	protected TVEditTextListener listener;

	/**
	 * Within this class only setSystemKeyboardAllowed(false) clears the flag, so after a center
	 * press the D-pad keys reach super until the flag is reset from outside.
	 */
	private boolean isKeyboardOpen = false;
	private boolean systemKeyboardAllowed = true;

	public TVEditText(Context context) {
		super(context);
		AnyPlayer2Cursor.apply(this);
	}

	public TVEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		AnyPlayer2Cursor.apply(this);
	}

	public TVEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		AnyPlayer2Cursor.apply(this);
	}

	public void setKeyboardOpen(boolean isKeyboardOpen) {
		this.isKeyboardOpen = isKeyboardOpen;
	}

	public void setSystemKeyboardAllowed(boolean allowed) {
		this.systemKeyboardAllowed = allowed;
		setShowSoftInputOnFocus(allowed);
		// Clearing the flag here makes D-pad interception resume at once, because no keyboard can
		// be open.
		if (!allowed) {
			this.isKeyboardOpen = false;
		}
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// When disallowed, the view reports that it is not a text editor, which goes along with
		// setShowSoftInputOnFocus(false).
		return systemKeyboardAllowed && super.onCheckIsTextEditor();
	}

	public interface TVEditTextListener {
		void onSearchKey();
		void onBackKey();
		void onDownKey();
	}

	public void setListener (final TVEditTextListener listener){
		this.listener = listener;
        // The anonymous listener captures the listener parameter, not the field, and each call
        // installs a new editor action listener.
        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Search, Next and Done all map to onSearchKey and are consumed even when no
                // listener is set; any other action returns false so default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (listener != null) listener.onSearchKey();
                    return true; // consume.
                }

                if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    if (listener != null) listener.onBackKey();
                    return true;
                }

                return false;
                
            }
        });
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		// Only key-up events are checked here, so the key-down of center or back falls through to
		// the checks below or to super.
		if(event.getAction() == KeyEvent.ACTION_UP)
		{
			// DPAD center opens the system keyboard when it is allowed
			if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER && systemKeyboardAllowed) {
				this.isKeyboardOpen = true;
			}
			// Back is consumed on key-up whether or not the keyboard is open, so the event stops
			// here and only the listener reacts to it.
			if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				if(listener != null) listener.onBackKey();
				return true;
			}
		}
		
		// while the keyboard is closed, horizontal/up navigation is swallowed and down is forwarded
		if(event.getAction() == KeyEvent.ACTION_DOWN && !isKeyboardOpen){
			// For example, DPAD_LEFT down with the flag false returns true and is dropped; with
			// the flag true it goes to super and moves the cursor.
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				return true;
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				if(listener != null) listener.onDownKey();
				return true;
			}
		}

		return super.onKeyPreIme(keyCode, event);
	}

}
