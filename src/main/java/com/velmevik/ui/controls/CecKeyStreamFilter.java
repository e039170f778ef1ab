/*
 * Adapts Android key events to CecKeyStreamPolicy. When the flag is on, each event's key code,
 * action, time, device id and source go to one policy instance, and its outcome becomes a
 * pass-or-filter decision with a stream state. When the flag is off, the policy is reset and every
 * event passes.
 */
package com.velmevik.ui.controls;

import android.view.KeyEvent;

import com.velmevik.main.Utils;

public final class CecKeyStreamFilter {
	public static final String PREF_ENABLED = "anyplayer2_cec_key_stream_filter";
	public static final long DUPLICATE_INTERVAL_MS = 60L;
	public static final long STREAM_INTERVAL_MS = 300L;
	public static final long STREAM_END_INTERVAL_MS = 400L;
	public static final int STREAM_START_INTERVALS = 3;

	public enum StreamState {
		NOT_APPLICABLE,
		START,
		REPEAT,
		STOP
	}

	public static final class Decision {
		public final boolean pass;
		public final StreamState state;

		private Decision(boolean pass, StreamState state) {
			this.pass = pass;
			this.state = state;
		}

		/**
		 * Yields strings such as "passed:start" or "filtered:repeat".
		 */
		public String logMark() {
			return pass
					? "passed:" + state.name().toLowerCase()
					: "filtered:" + state.name().toLowerCase();
		}
	}

	/**
	 * Keeps timing state between calls; reset and any disabled call clear it.
	 */
	private final CecKeyStreamPolicy policy = new CecKeyStreamPolicy();

	public static boolean isEnabled() {
		return Utils.getBooleanPref(PREF_ENABLED);
	}

	public Decision onKeyEvent(KeyEvent event, boolean enabled) {
		if (!enabled) {
			reset();
			return new Decision(true, StreamState.NOT_APPLICABLE);
		}
		CecKeyStreamPolicy.Decision decision = policy.onEvent(new CecKeyStreamPolicy.Input(
				event.getKeyCode(),
				event.getAction(),
				event.getEventTime(),
				event.getDeviceId(),
				event.getSource()));
		// Converts the policy's enum to this class's enum by constant name, so the two enums must
		// keep identical constant names. Only a DROP outcome turns into pass false.
		return new Decision(decision.passes(), StreamState.valueOf(decision.state.name()));
	}

	public void reset() {
		policy.reset();
	}

	public static boolean isInjectedOrHdmi(KeyEvent event) {
		return CecKeyStreamPolicy.isInjectedOrHdmi(event.getDeviceId(), event.getSource());
	}
}
