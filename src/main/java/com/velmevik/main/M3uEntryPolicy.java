/*
 * Turns one EXTINF line into an immutable Entry. The line is split at its first comma outside
 * double quotes. group-title and tvg-id are searched only before that comma, and the title is
 * everything after it, while tvg-logo, tvg-rec, catchup-days and catchup-type match anywhere in
 * the line. Missing text attributes become "" and missing or non-numeric numbers become 0.
 */
package com.velmevik.main;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Delimiter-aware M3U EXTINF semantic parser. group-title and tvg-id are read
 * only from the metadata segment before the first unquoted comma; names after
 * the comma must not overwrite or spoof these attributes.
 */
public final class M3uEntryPolicy {
	private static final String TVG_ID_NAME = "tvg-id";
	private static final Pattern ICON_URL = Pattern.compile("tvg-logo=\"(.+?)\"");
	/**
	 * Start or whitespace must come before the name, so x-group-title is ignored; an empty quoted
	 * value yields group "".
	 */
	private static final Pattern GROUP_TITLE = Pattern.compile("(?:^|\\s)group-title\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern TVG_REC = Pattern.compile("tvg-rec=\"(.+?)\"");
	private static final Pattern CATCHUP_DAYS = Pattern.compile("catchup-days=\"(.+?)\"");
	private static final Pattern CATCHUP_TYPE = Pattern.compile("catchup-type=\"(.+?)\"");

	public static final class Entry {
		public final String group;
		public final String title;
		public final String imageFileName;
		public final int tvgRec;
		public final int catchupDays;
		public final String catchupType;
		public final String tvgId;

		Entry(String group, String title, String imageFileName, int tvgRec, int catchupDays,
				String catchupType, String tvgId) {
			this.group = group;
			this.title = title;
			this.imageFileName = imageFileName;
			this.tvgRec = tvgRec;
			this.catchupDays = catchupDays;
			this.catchupType = catchupType;
			this.tvgId = tvgId;
		}

		/**
		 * Only fills a missing group: group "" with value "Kids" yields a copy, while a set group
		 * or a null or empty value returns the same entry.
		 */
		public Entry withGroup(String value) {
			return value == null || value.isEmpty() || !group.isEmpty() ? this
					: new Entry(value, title, imageFileName, tvgRec, catchupDays, catchupType, tvgId);
		}
	}

	private M3uEntryPolicy() {
	}

	public static Entry parse(String line) {
		Matcher matcher = ICON_URL.matcher(line);
		String imageFileName = matcher.find()
				? notNull(matcher.group(1))
				: "";

		final int separator = titleSeparator(line);
		final String metadata = separator < 0 ? line : line.substring(0, separator);
		// With no unquoted comma the title is "" and the whole line counts as metadata.
		String title = separator < 0 ? "" : line.substring(separator + 1);

		matcher = GROUP_TITLE.matcher(metadata);
		String group = matcher.find()
				? notNull(matcher.group(1))
				: "";
		String tvgId = tvgId(metadata);
		matcher = TVG_REC.matcher(line);
		String tvgRec = matcher.find()
				? notNull(matcher.group(1))
				: "";
		matcher = CATCHUP_DAYS.matcher(line);
		String catchupDays = matcher.find()
				? notNull(matcher.group(1))
				: "";
		matcher = CATCHUP_TYPE.matcher(line);
		String catchupType = matcher.find()
				? notNull(matcher.group(1))
				: "";

		return new Entry(group, title, imageFileName, validInt(tvgRec), validInt(catchupDays),
				catchupType, tvgId);
	}

	/**
	 * Each double quote flips the quoted state, so in tvg-name="A, B",News the inner comma is
	 * skipped and the index of the comma before News is returned; -1 when none exists.
	 */
	private static int titleSeparator(String line) {
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			final char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the value of the first tvg-id outside quotes that sits at the start or after
	 * whitespace and is followed by optional spaces, '=', spaces and a quote. For example,
	 * x-tvg-id="1" tvg-id = "abc" gives abc. An unclosed value yields "".
	 */
	private static String tvgId(String metadata) {
		final int length = metadata.length();
		boolean quoted = false;
		for (int i = 0; i < length; i++) {
			if (metadata.charAt(i) == '"') {
				quoted = !quoted;
				continue;
			}
			if (quoted || !metadata.startsWith(TVG_ID_NAME, i)) {
				continue;
			}
			if (i > 0 && !Character.isWhitespace(metadata.charAt(i - 1))) {
				continue;
			}
			int cursor = skipWhitespace(metadata, i + TVG_ID_NAME.length());
			if (cursor >= length || metadata.charAt(cursor) != '=') {
				continue;
			}
			cursor = skipWhitespace(metadata, cursor + 1);
			if (cursor >= length || metadata.charAt(cursor) != '"') {
				continue;
			}
			final int close = metadata.indexOf('"', cursor + 1);
			if (close >= 0) {
				return metadata.substring(cursor + 1, close);
			}
		}
		return "";
	}

	private static int skipWhitespace(String value, int from) {
		int i = from;
		while (i < value.length() && Character.isWhitespace(value.charAt(i))) {
			i = i + 1;
		}
		return i;
	}

	/**
	 * Empty, non-numeric or out-of-int-range text yields 0; "7" gives 7.
	 */
	private static int validInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception ignored) {
			return 0;
		}
	}

	private static String notNull(String value) {
		return value == null ? "" : value;
	}
}
