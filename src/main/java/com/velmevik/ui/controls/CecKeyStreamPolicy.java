/*
 * Sorts D-pad presses from injected or HDMI-sourced input into single presses, held-key streams
 * and duplicates to drop, using only the gap between successive down events. Any other key or
 * source resets all state and passes unchanged. Each down stores its decision, and the matching up
 * returns that same decision, so a dropped down also drops its up.
 */
package com.velmevik.ui.controls;

public final class CecKeyStreamPolicy {
	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;
	private static final int KEYCODE_UNKNOWN = 0;
	public static final int KEYCODE_DPAD_UP = 19;
	public static final int KEYCODE_DPAD_DOWN = 20;
	public static final int KEYCODE_DPAD_LEFT = 21;
	public static final int KEYCODE_DPAD_RIGHT = 22;
	public static final long DUPLICATE_INTERVAL_MS = 60;
	public static final long STREAM_INTERVAL_MS = 300;
	public static final long STREAM_END_INTERVAL_MS = 400;
	public static final int STREAM_START_INTERVALS = 3;
	public static final int SOURCE_HDMI = 0x02000001;

	public enum Outcome {
		PRESS,
		HOLD_STARTED,
		HOLD_CONTINUES,
		DROP,
		PASS_AS_IS
	}

	public enum StreamState {
		NOT_APPLICABLE,
		START,
		REPEAT,
		STOP
	}

	public static final class Input {
		public final int keyCode;
		public final int action;
		public final long eventTime;
		public final int deviceId;
		public final int source;

		public Input(int keyCode, int action, long eventTime, int deviceId, int source) {
			this.keyCode = keyCode;
			this.action = action;
			this.eventTime = eventTime;
			this.deviceId = deviceId;
			this.source = source;
		}
	}

	public static final class Decision {
		public final Outcome outcome;
		public final StreamState state;

		private Decision(Outcome outcome, StreamState state) {
			this.outcome = outcome;
			this.state = state;
		}

		public boolean passes() {
			return outcome != Outcome.DROP;
		}
	}

	/**
	 * KEYCODE_UNKNOWN after reset, so the next down never counts as the same key.
	 */
	private int activeDirection = KEYCODE_UNKNOWN;
	private long lastDownTime;
	/**
	 * Counts consecutive same-key gaps of at most STREAM_INTERVAL_MS. Reaching
	 * STREAM_START_INTERVALS starts a stream.
	 */
	private int shortIntervalCount;
	private boolean streamActive;
	private int pendingPairKey = KEYCODE_UNKNOWN;
	private Decision pendingPairDecision = passAsIs();

	public Decision onEvent(Input input) {
		if (!isEligibleDirection(input)) {
			reset();
			return passAsIs();
		}
		if (input.action == ACTION_DOWN) {
			return decideDown(input);
		}
		// An up with no pending down, or whose pending decision was already used, passes
		// unchanged.
		if (input.action == ACTION_UP && pendingPairKey == input.keyCode) {
			pendingPairKey = KEYCODE_UNKNOWN;
			return pendingPairDecision;
		}
		return passAsIs();
	}

	private Decision decideDown(Input input) {
		boolean sameKey = activeDirection == input.keyCode;
		long interval = input.eventTime - lastDownTime;
		// A same-key gap under 60 ms is a duplicate. lastDownTime still advances, so a chain of
		// close duplicates is dropped as a whole. A negative gap is never a duplicate.
		if (sameKey && interval >= 0 && interval < DUPLICATE_INTERVAL_MS) {
			lastDownTime = input.eventTime;
			return remember(input.keyCode, new Decision(
					Outcome.DROP,
					streamActive ? StreamState.REPEAT : StreamState.NOT_APPLICABLE));
		}

		Decision decision = new Decision(Outcome.PRESS, StreamState.NOT_APPLICABLE);
		// Switching direction restarts counting, and if a stream was running it reports STOP on
		// the new key's press.
		if (!sameKey) {
			boolean hadStream = streamActive;
			activeDirection = input.keyCode;
			shortIntervalCount = 0;
			streamActive = false;
			if (hadStream) {
				decision = new Decision(Outcome.PRESS, StreamState.STOP);
			}
		} else if (interval <= STREAM_INTERVAL_MS) {
			shortIntervalCount++;
			if (!streamActive && shortIntervalCount >= STREAM_START_INTERVALS) {
				streamActive = true;
				decision = new Decision(Outcome.HOLD_STARTED, StreamState.START);
			} else if (streamActive) {
				decision = new Decision(Outcome.HOLD_CONTINUES, StreamState.REPEAT);
			}
		} else if (interval > STREAM_END_INTERVAL_MS) {
			if (streamActive) {
				decision = new Decision(Outcome.PRESS, StreamState.STOP);
			}
			streamActive = false;
			shortIntervalCount = 0;
		} else {
			shortIntervalCount = 0;
			if (streamActive) {
				decision = new Decision(Outcome.HOLD_CONTINUES, StreamState.REPEAT);
			}
		}
		lastDownTime = input.eventTime;
		return remember(input.keyCode, decision);
	}

	private Decision remember(int keyCode, Decision decision) {
		pendingPairKey = keyCode;
		pendingPairDecision = decision;
		return decision;
	}

	public void reset() {
		activeDirection = KEYCODE_UNKNOWN;
		lastDownTime = 0;
		shortIntervalCount = 0;
		streamActive = false;
		pendingPairKey = KEYCODE_UNKNOWN;
		pendingPairDecision = passAsIs();
	}

	public static boolean isInjectedOrHdmi(int deviceId, int source) {
		// A negative device id counts as injected. The source test needs every bit of SOURCE_HDMI
		// set.
		return deviceId < 0 || (source & SOURCE_HDMI) == SOURCE_HDMI;
	}

	private static boolean isEligibleDirection(Input input) {
		return isInjectedOrHdmi(input.deviceId, input.source) && (
				input.keyCode == KEYCODE_DPAD_UP
						|| input.keyCode == KEYCODE_DPAD_DOWN
						|| input.keyCode == KEYCODE_DPAD_LEFT
						|| input.keyCode == KEYCODE_DPAD_RIGHT);
	}

	private static Decision passAsIs() {
		return new Decision(Outcome.PASS_AS_IS, StreamState.NOT_APPLICABLE);
	}
}
