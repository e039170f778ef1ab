/*
 * Static pass-throughs that apply a caller-supplied formatter to a date, so callers inject their
 * own date or time formatting.
 */
package com.velmevik.ui.controls;

import java.util.Date;

public final class ClockTextPolicy {
	public interface Formatter {
		String format(Date dt);
	}

	private ClockTextPolicy() {
	}

	public static String date(Date dt, Formatter formatter) {
		return formatter.format(dt);
	}

	public static String time(Date dt, Formatter formatter) {
		return formatter.format(dt);
	}
}
