/*
 * Draws an on-screen keyboard from tables of key strings, with one horizontal row view per table
 * row, and leaves focus to a caller that tracks a focused key index. A setter picks the pages and
 * the mode (plain, tight-row, library or live), resets shift and the page, then calls build. build
 * creates the key views and calls place, which sets their pixel widths and margins; onMeasure runs
 * place again whenever the available width forces a different share. The caller moves focus with
 * neighbour, paints it with renderKeys and edits an Editable with apply, which returns true when
 * the page changed and the views were rebuilt.
 */
package com.velmevik.ui.controls.keyboard;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DrawnKeyboardView extends LinearLayout {
	private static final String LOG_TAG = "DrawnKeyboard";
	/**
	 * A null context counts as available, as does any exception from the input method service,
	 * which is logged; a missing InputMethodManager counts as unavailable, and otherwise at least
	 * one enabled input method is needed.
	 */
	public static boolean systemKeyboardAvailable(Context context) {
		if (context == null) return true;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) return false;
		try {
			List<InputMethodInfo> enabled = imm.getEnabledInputMethodList();
			return enabled != null && !enabled.isEmpty();
		} catch (Exception ex) {
			L.log(LOG_TAG, "systemKeyboardAvailable(): Error! : ex = " + ex.getMessage(), "Library", 4);
			return true;
		}
	}

	/**
	 * Keys equal to the control constants below (SHIFT, BACKSPACE, SPACE and so on) act as
	 * controls in apply; any other string is typed as its label.
	 */
	public static final String[][] WIZARD_KEYS = {
			{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
			{"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
			{"a", "s", "d", "f", "g", "h", "j", "k", "l", ","},
			{"⇧", "z", "x", "c", "v", "b", "n", "m", ".", "⌫"},
			{"?123", "◀", "▶", "🌐", "␣", "-", "_", "✓"},
	};
	/**
	 * Rows here hold 10, 12, 11, 11 and 7 keys, so their widths differ; place centres them only
	 * when setLiveKeys is given a row width.
	 */
	public static final String[][] LIVE_CYRILLIC_KEYS = {
			{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
			{"й", "ц", "у", "к", "е", "н", "г", "ш", "щ", "з", "х", "ъ"},
			{"ф", "ы", "в", "а", "п", "р", "о", "л", "д", "ж", "э"},
			{"⇧", "я", "ч", "с", "м", "и", "т", "ь", "б", "ю", "⌫"},
			{"?123", "◀", "▶", "🌐", "␣", "-", "✓"},
	};

	public static final String[][] EDITOR_CYRILLIC_KEYS = {
			{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
			{"й", "ц", "у", "к", "е", "н", "г", "ш", "щ", "з"},
			{"ф", "ы", "в", "а", "п", "р", "о", "л", "д", "ж"},
			{"⇧", "я", "ч", "с", "м", "и", "т", "ь", "б", "⌫"},
			{"?123", "◀", "▶", "🌐", "␣", "-", "_", "✓"},
	};
	public static final String[][] EDITOR_EXTRA_KEYS = {
			{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
			{"ё", "х", "ъ", "э", "ю", "!", "?", ",", ".", ":"},
			{";", "(", ")", "\"", "'", "+", "=", "/", "№", "%"},
			{"⇧", "*", "#", "@", "&", "<", ">", "[", "]", "⌫"},
			{"?123", "◀", "▶", "🌐", "␣", "-", "_", "✓"},
	};
	/**
	 * The ?123 key steps through these pages in order and wraps from the last back to the first.
	 */
	public static final String[][][] EDITOR_PAGES = {EDITOR_CYRILLIC_KEYS, WIZARD_KEYS, EDITOR_EXTRA_KEYS};
	private static final int TIGHT_ROW_GAP = 4;
	private static final int LIBRARY_KEY_W = 60;
	private static final int LIBRARY_KEY_H = 36;
	private static final int LIBRARY_ROW_GAP = 5;
	public static final String
			SYMBOLS = "?123",
			GLOBE = "🌐", CARET_LEFT = "◀", CARET_RIGHT = "▶", SHIFT = "⇧", BACKSPACE = "⌫", SPACE = "␣", DONE = "✓";
	private static final String GLOBE_ICON = "language";

	public static final String[][] LIBRARY_LATIN_KEYS = {
			{"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
			{"a", "s", "d", "f", "g", "h", "j", "k", "l", ","},
			{SHIFT, "z", "x", "c", "v", "b", "n", "m", ".", BACKSPACE},
			{SYMBOLS, GLOBE, SPACE, DONE},
	};
	public static final String[][] LIBRARY_CYRILLIC_KEYS = {
			{"й", "ц", "у", "к", "е", "н", "г", "ш", "щ", "з"},
			{"ф", "ы", "в", "а", "п", "р", "о", "л", "д", "ж"},
			{SHIFT, "я", "ч", "с", "м", "и", "т", "ь", "б", BACKSPACE},
			{SYMBOLS, GLOBE, SPACE, DONE},
	};
	public static final String[][] LIBRARY_LATIN_EXTRA_KEYS = {
			{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
			{"!", "?", ":", ";", "(", ")", "\"", "'", "-", "_"},
			{SHIFT, "+", "=", "/", "&", "@", "#", "%", "№", BACKSPACE},
			{SYMBOLS, GLOBE, SPACE, DONE},
	};
	public static final String[][] LIBRARY_CYRILLIC_EXTRA_KEYS = {
			{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
			{"ё", "х", "ъ", "э", "ю", "!", "?", ":", ";", ","},
			{SHIFT, "(", ")", "\"", "'", "-", "_", "/", "№", BACKSPACE},
			{SYMBOLS, GLOBE, SPACE, DONE},
	};
	public static final String[][][] LIBRARY_LATIN_PAGES = {LIBRARY_LATIN_KEYS, LIBRARY_LATIN_EXTRA_KEYS};
	public static final String[][][] LIBRARY_CYRILLIC_PAGES = {LIBRARY_CYRILLIC_KEYS, LIBRARY_CYRILLIC_EXTRA_KEYS};
	/**
	 * Key views in row order, so a key's index here matches the flat index used by keyAt, apply
	 * and neighbour.
	 */
	private final List<TextView> keys = new ArrayList<>();
	/**
	 * Parallel to rowSizes: the first flat key index of each row and that row's key count.
	 */
	private final List<Integer> rowStarts = new ArrayList<>();
	private final List<Integer> rowSizes = new ArrayList<>();
	/**
	 * The left edge and width of each key in pixels at the current fit, filled by place and read
	 * by centre for vertical moves.
	 */
	private final List<Integer> keyLeft = new ArrayList<>();
	private final List<Integer> keyWidth = new ArrayList<>();
	/**
	 * Pages of rows; layout is the current page, taken modulo the page count in rows().
	 */
	private String[][][] layouts = {WIZARD_KEYS};
	private boolean globeActive, tightRows, liveMode, libraryMode, shifted;
	private String doneLabel = "";
	private int layout, liveKeyWidthDp = 50, liveRowWidthDp;
	/** The share of their natural width that keys, gaps and row margins get (onMeasure). */
	private float fit = 1f;
	/**
	 * Optional per-row, per-column widths in dp for live mode; a cell that is missing or not above
	 * zero falls back to liveKeyWidthDp.
	 */
	private int[][] liveKeyWidthsDp;

	public DrawnKeyboardView(Context context) { super(context); init(); }

	public DrawnKeyboardView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

	public DrawnKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

	private void init() { setOrientation(VERTICAL); }

	public void setKeys(String[][] rows) {
		if (rows == null || rows.length == 0) return;
		setKeys(new String[][][]{rows}, false);
	}
	public void setKeys(String[][][] pages) { setKeys(pages, false); }

	public void setTightRowKeys(String[][] rows) {
		if (rows == null || rows.length == 0) return;
		// setKeys clears tightRows and builds, so the flag is set afterwards and the rows are
		// built a second time to use the 4 dp row gap.
		setKeys(new String[][][]{rows}, false);
		tightRows = true;
		build();
	}

	/**
	 * Each setter resets every mode flag, shift and the page, so nothing carries over from an
	 * earlier keyboard.
	 */
	public void setKeys(String[][][] pages, boolean globeActive) {
		if (pages == null || pages.length == 0) return;
		liveMode = false;
		libraryMode = false;
		tightRows = false;
		this.globeActive = globeActive;
		doneLabel = "";
		liveKeyWidthsDp = null;
		liveRowWidthDp = 0;
		shifted = false;
		layouts = pages;
		layout = 0;
		build();
	}

	/**
	 * Library mode uses 60 by 36 dp keys with space and done spanning four cells, keeps the globe
	 * focusable, and shows doneLabel beside the done glyph.
	 */
	public void setLibraryKeys(String[][][] pages, String doneLabel) {
		if (pages == null || pages.length == 0) return;
		liveMode = false;
		libraryMode = true;
		tightRows = false;
		globeActive = true;
		this.doneLabel = doneLabel == null ? "" : doneLabel; // empty if not needed
		liveKeyWidthsDp = null;
		liveRowWidthDp = 0;
		shifted = false;
		layouts = pages;
		layout = 0;
		build();
	}

	public void setLiveKeys(String[][] rows, int keyWidthDp) { setLiveKeys(rows, keyWidthDp, null, 0); }

	/**
	 * keyWidthDp sizes every cell unless keyWidthsDp overrides it; a rowWidthDp above zero centres
	 * each row in that width.
	 */
	public void setLiveKeys(String[][] rows, int keyWidthDp, int[][] keyWidthsDp, int rowWidthDp) {
		if (rows == null || rows.length == 0) return;
		liveMode = true;
		libraryMode = false;
		tightRows = false;
		globeActive = false;
		doneLabel = "";
		liveKeyWidthDp = keyWidthDp;
		liveKeyWidthsDp = keyWidthsDp;
		liveRowWidthDp = rowWidthDp;
		shifted = false;
		layouts = new String[][][]{rows};
		layout = 0;
		build();
	}

	/**
	 * Rebuilds every view and clears the index lists, so listeners and focus state on the old key
	 * views are lost and the caller must attach them again.
	 */
	public void build() {
		keys.clear();
		rowStarts.clear();
		rowSizes.clear();
		removeAllViews();
		int index = 0;
		String[][] rows = rows();
		for (int row = 0; row < rows.length; row++) {
			String[] keySet = rows[row];
			LinearLayout rowLayout = new LinearLayout(getContext());
			rowLayout.setOrientation(HORIZONTAL);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Only rows after the first get a top margin, so n rows have n − 1 row gaps.
			if (row > 0) rowParams.topMargin = dp(rowGapDp());
			rowLayout.setLayoutParams(rowParams);
			rowStarts.add(index);
			rowSizes.add(keySet.length);
			for (int i = 0; i < keySet.length; i++) {
				TextView key = keyView(keySet[i], row, i);
				rowLayout.addView(key);
				keys.add(key);
				index++;
			}
			addView(rowLayout);
		}
		place();
	}

	/**
	 * Rows keep their natural width (ten 50 dp keys and nine 6 dp gaps are 554 dp) unless the view
	 * is given less, as on a phone: then every key width, gap and row margin is narrowed by the
	 * same share, so each row fits whole. The key views stay, with their listeners.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int natural = naturalWidth();
		// For example, at density 1 a 554 px natural width in 360 px of available width gives a
		// share of about 0.65; an unspecified width, no width, or enough room gives 1.
		float share = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || available <= 0
				|| natural <= available ? 1f : available / (float) natural;
		// place runs only when the share changes, so repeated measure passes at the same width
		// leave the margins alone.
		if (share != fit) {
			fit = share;
			place();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int naturalWidth() {
		// A live row width counts as a minimum, so centred rows are never narrower than it.
		int widest = liveRowWidthDp > 0 ? dp(liveRowWidthDp) : 0;
		String[][] rows = rows();
		for (int row = 0; row < rows.length; row++) widest = Math.max(widest, rowWidthPx(rows[row], row));
		return widest;
	}

	/** A row's natural width in pixels: its keys and the gaps between them, n − 1 gaps for n keys. */
	private int rowWidthPx(String[] keySet, int row) {
		int width = dp(gapDp()) * (keySet.length - 1);
		for (int column = 0; column < keySet.length; column++) width += widthPx(keySet[column], row, column);
		return width;
	}

	/** Sets each key's width and left margin and each row's left margin, at the share fit of their natural size. */
	private void place() {
		keyLeft.clear();
		keyWidth.clear();
		String[][] rows = rows();
		int gap = dp(gapDp()), index = 0;
		for (int row = 0; row < rows.length && row < getChildCount(); row++) {
			String[] keySet = rows[row];
			int contentWidth = rowWidthPx(keySet, row);
			// For example, a 300 dp row width holding 254 dp of keys gives a 23 dp margin on each
			// side.
			int left = liveRowWidthDp > 0 ? Math.max(0, (dp(liveRowWidthDp) - contentWidth) / 2) : 0;
			int end = Math.round(left * fit), natural = left;
			((LinearLayout.LayoutParams) getChildAt(row).getLayoutParams()).leftMargin = end;
			for (int i = 0; i < keySet.length && index < keys.size(); i++, index++) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keys.get(index).getLayoutParams();
				// Each key's edges are its natural edges at the share fit, so the keys fill the narrowed row.
				if (i > 0) natural += gap;
				int start = Math.round(natural * fit);
				natural += widthPx(keySet[i], row, i);
				// Edges are rounded from running natural positions rather than per key, so
				// rounding never piles up: at fit 0.5 with 50 px keys and 6 px gaps, key 0 spans 0
				// to 25 and key 1 starts at 28, with a 3 px margin and a width of 25.
				params.leftMargin = start - end;
				params.width = Math.round(natural * fit) - start;
				keyLeft.add(start);
				keyWidth.add(params.width);
				end = start + params.width;
			}
		}
	}

	public List<TextView> keys() { return Collections.unmodifiableList(keys); }

	public List<Integer> rowStarts() { return Collections.unmodifiableList(rowStarts); }

	public List<Integer> rowSizes() { return Collections.unmodifiableList(rowSizes); }

	public int size() { return keys.size(); }

	/**
	 * Looks the glyph up in the current page's tables rather than in the views; an index past the
	 * last key gives "".
	 */
	public String keyAt(int index) {
		int start = 0;
		for (String[] row : rows()) {
			if (index < start + row.length) return row[index - start];
			start += row.length;
		}
		return "";
	}

	public int firstFocusable() {
		for (int i = 0; i < keys.size(); i++) if (focusable(i)) return i;
		return -1;
	}

	public boolean focusable(int index) {
		String key = keyAt(index);
		if (key.isEmpty()) return false;
		// ?123 is focusable only when there is another page to switch to, and the globe only in
		// live mode or when globeActive is set.
		if (SYMBOLS.equals(key)) return layouts.length > 1;
		if (GLOBE.equals(key)) return liveMode || globeActive;
		return true;
	}

	/**
	 * Returns true only for a page switch, after which every key view is new; every other key
	 * returns false, including those that edited the text.
	 */
	public boolean apply(int index, Editable editor) {
		if (index < 0 || index >= keys.size() || editor == null) return false;
		String key = keyAt(index);
		if (key.isEmpty()) return false;
		if (key.equals(SYMBOLS) && layouts.length > 1) {
			layout = (layout + 1) % layouts.length;
			build();
			return true;
		}
		if (key.equals(SHIFT)) {
			shifted = !shifted;
			relabel();
			return false;
		}
		// The globe, ?123 with a single page, and done change nothing here and are left to the
		// caller.
		if (key.equals(GLOBE) || key.equals(SYMBOLS)) return false;
		if (key.equals(DONE)) return false;
		int start = caret(editor);
		if (key.equals(CARET_LEFT)) {
			Selection.setSelection(editor, Math.max(0, start - 1));
			return false;
		}
		if (key.equals(CARET_RIGHT)) {
			Selection.setSelection(editor, Math.min(editor.length(), start + 1));
			return false;
		}
		if (key.equals(BACKSPACE)) {
			// Deletes one char before the caret and does nothing at the start of the text; caret
			// moves also collapse any selection.
			if (start > 0) editor.delete(start - 1, start);
			return false;
		}
		// Shift stays on after a letter is typed until the shift key is pressed again.
		editor.insert(start, key.equals(SPACE) ? " " : label(key));
		return false;
	}

	public void renderKeys(int focused) {
		int fill = AnyPlayer2Theme.accent(), label = AnyPlayer2Theme.onAccent();
		for (int i = 0; i < keys.size(); i++) {
			TextView key = keys.get(i);
			String glyph = keyAt(i);
			boolean selected = i == focused, locked = service(glyph);
			// The focused key gets the accent fill and label colour; control keys get a darker
			// surface and secondary text, while done, and the active globe outside library mode,
			// use accent text.
			key.setBackground(rounded(dp(10), selected ? fill : color(
					locked ? R.color.anyplayer2_surface_2 : R.color.anyplayer2_outline_subtle), 0));
			key.setTextColor(selected ? label : ((glyph.equals(DONE)
					|| GLOBE.equals(glyph) && globeActive && !libraryMode) ? fill : color(
					locked ? R.color.anyplayer2_text_secondary : R.color.anyplayer2_text_primary)));
			// A globe that cannot take focus is drawn at 34% opacity rather than hidden, so the
			// row keeps its layout.
			key.setAlpha(GLOBE.equals(glyph) && !focusable(i) ? 0.34f : 1f);
			AnyPlayer2Motion.focusScale(key, selected, 1.02f);
		}
	}

	/** Horizontal moves stay inside the row; vertical moves pick the key with the nearest centre. */
	public int neighbour(int fromIndex, int dx, int dy) {
		int row = rowOf(fromIndex);
		if (row < 0) return -1;
		if (dx != 0) {
			int start = rowStarts.get(row), end = start + rowSizes.get(row) - 1;
			// Steps in the direction of dx, skipping unfocusable keys, and stops at the row's ends
			// without wrapping, returning -1.
			for (int i = fromIndex + dx; i >= start && i <= end; i += dx) {
				if (focusable(i)) return i;
			}
			return -1;
		}
		int target = row + dy;
		// Moving past the first or last row returns -1; dy is added as given, so a dy of 2 skips a
		// row.
		return target < 0 || target >= rowStarts.size() ? -1 : under(target, centre(fromIndex));
	}

	/** Picks the focusable key in the row whose centre is nearest to x. */
	private int under(int row, int x) {
		int start = rowStarts.get(row), end = start + rowSizes.get(row) - 1, best = -1, distance = Integer.MAX_VALUE;
		for (int i = start; i <= end; i++) {
			if (!focusable(i)) continue;
			int gap = Math.abs(centre(i) - x);
			// The strict comparison keeps the leftmost of two equally near keys.
			if (gap < distance) {
				distance = gap;
				best = i;
			}
		}
		return best;
	}

	private int centre(int index) {
		// An index with no recorded position gives centre 0.
		return index < 0 || index >= keyLeft.size() ? 0 : keyLeft.get(index) + keyWidth.get(index) / 2;
	}

	public int rowOf(int index) {
		for (int row = 0; row < rowStarts.size(); row++) {
			if (index >= rowStarts.get(row) && index < rowStarts.get(row) + rowSizes.get(row)) return row;
		}
		return -1;
	}

	public int rowCount() { return rowStarts.size(); }

	public boolean isShifted() { return shifted; }

	/**
	 * The modulo keeps a layout index from an earlier, longer page set inside the current one.
	 */
	private String[][] rows() { return layouts[layout % layouts.length]; }

	private static int caret(Editable editor) {
		int end = Selection.getSelectionEnd(editor);
		// A missing selection (-1) or one past the end puts the caret at the end of the text.
		return end >= 0 && end <= editor.length() ? end : editor.length();
	}

	/** Inserts at the current caret position. */
	public static void insertAtCaret(Editable editor, String token) {
		if (editor == null || token == null || token.isEmpty()) return;
		editor.insert(caret(editor), token);
	}

	private static boolean service(String key) {
		return SHIFT.equals(key) || BACKSPACE.equals(key) || SPACE.equals(key) || DONE.equals(key)
				|| SYMBOLS.equals(key) || GLOBE.equals(key)
				|| CARET_LEFT.equals(key) || CARET_RIGHT.equals(key);
	}

	private void relabel() {
		int index = 0;
		for (String[] row : rows()) {
			for (String key : row) {
				if (index >= keys.size()) return;
				// The globe shows an icon name rather than its glyph, so relabelling must skip it.
				if (!GLOBE.equals(key)) keys.get(index).setText(label(key));
				index++;
			}
		}
	}

	private TextView keyView(String key, int row, int column) {
		TextView view = new TextView(getContext());
		view.setGravity(Gravity.CENTER);
		view.setIncludeFontPadding(false);
		view.setTextColor(color(R.color.anyplayer2_text_primary));
		if (GLOBE.equals(key)) {
			// The icon font draws the "language" text as a single symbol.
			view.setText(GLOBE_ICON);
			view.setTypeface(ResourcesCompat.getFont(getContext(), R.font.material_symbols_rounded));
			view.setTextSize(20f);
		} else {
			view.setText(label(key));
			view.setTypeface(AnyPlayer2Theme.typeface(getContext()));
			view.setTextSize(textSp(key));
			view.setMaxLines(1);
			view.setEllipsize(TextUtils.TruncateAt.END);
			// A key narrowed to fit a phone (onMeasure) shrinks a label that no longer fits, such as "?123".
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, 8, Math.round(textSp(key)), 1,
					TypedValue.COMPLEX_UNIT_SP);
		}
		view.setLayoutParams(new LinearLayout.LayoutParams(widthPx(key, row, column), dp(keyHDp())));
		return view;
	}

	private String label(String key) {
		// A done key with a label reads as the check mark, a space and the label; shifting
		// uppercases only single-letter keys, so "?123" is unchanged.
		if (DONE.equals(key) && !doneLabel.isEmpty()) return DONE + " " + doneLabel;
		return shifted && key.length() == 1 && Character.isLetter(key.charAt(0))
				? key.toUpperCase(Locale.ROOT) : key;
	}

	/** Space and done keys span several cells; explicit live widths take precedence. */
	private int widthPx(String key, int row, int column) {
		int cell = dp(keyWDp()), gap = dp(gapDp());
		// Explicit live widths win, even for space and done.
		if (liveKeyWidthsDp != null && row < liveKeyWidthsDp.length && column < liveKeyWidthsDp[row].length
				&& liveKeyWidthsDp[row][column] > 0) return dp(liveKeyWidthsDp[row][column]);
		int span = libraryMode ? 4 : 2;
		// A span of n cells includes the n − 1 gaps between them: 50 dp keys with 6 dp gaps give
		// 106 dp for two cells, and library space is 4 × 60 + 3 × 6 = 258 dp, so its bottom row
		// matches a ten-key row at 654 dp.
		return (SPACE.equals(key) || DONE.equals(key)) ? cell * span + (span - 1) * gap : cell;
	}

	private float textSp(String key) {
		if (DONE.equals(key)) return 18f;
		return service(key) ? 16f : 19f;
	}

	private int keyWDp() { return libraryMode ? LIBRARY_KEY_W : (liveMode ? liveKeyWidthDp : 50); }

	private int keyHDp() { return libraryMode ? LIBRARY_KEY_H : 44; }

	private int gapDp() { return 6; }

	/**
	 * Library rows are 5 dp apart, tight rows 4 dp, and all other rows keep the 6 dp key gap.
	 */
	private int rowGapDp() { return libraryMode ? LIBRARY_ROW_GAP : tightRows ? TIGHT_ROW_GAP : gapDp(); }

	private GradientDrawable rounded(int radius, int fill, int stroke) {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setCornerRadius(radius);
		shape.setColor(fill);
		// A stroke colour of 0 draws no border, as in every renderKeys call.
		if (stroke != 0) shape.setStroke(dp(1.5f), stroke);
		return shape;
	}

	private int color(int resource) { return getResources().getColor(resource, null); }

	private int dp(float value) {
		// Converts dp to whole pixels, rounding to the nearest pixel.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
