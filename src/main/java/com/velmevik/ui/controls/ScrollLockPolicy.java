/*
 * Touch is handled only when scrolling is enabled and the parent handled it. boundedTarget clamps,
 * for example (150, 100) to 100 and (20, -5) to 0.
 */
package com.velmevik.ui.controls;

public final class ScrollLockPolicy {
	private ScrollLockPolicy() {
	}

	public static boolean handlesTouch(boolean scrollEnabled, boolean parentHandledTouch) {
		return scrollEnabled && parentHandledTouch;
	}

	public static int boundedTarget(int requested, int maximum) {
		return Math.max(0, Math.min(requested, Math.max(0, maximum)));
	}
}
