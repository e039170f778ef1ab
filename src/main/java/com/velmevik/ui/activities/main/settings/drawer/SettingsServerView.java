/*
 * Builds and refreshes the drawer panel for choosing a streaming server: a header line with the
 * current server, a status line, a progress bar and a vertical list of rows rebuilt from each
 * controller snapshot. The controller pushes snapshots through onServerStateChanged, and render
 * clears the list and dispatches on the snapshot mode to a renderer that adds action rows,
 * information rows and section captions. During a running test a signature check lets repeated
 * snapshots update the existing rows in place instead of rebuilding them. Rows are identified by
 * string keys stored as view tags, which drive focus restoration, the best-result highlight and
 * the current-server check mark. Enabled rows are chained into a wrapping up/down focus loop for
 * remote or keyboard navigation.
 */
package com.velmevik.ui.activities.main.settings.drawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.SpeedTestResItem;
import com.velmevik.main.speedtest.ServerRanking;
import com.velmevik.main.speedtest.ServerResultRowPolicy;
import com.velmevik.main.speedtest.ServerSelectionMark;
import com.velmevik.ui.controls.AnyPlayer2Accessibility;
import com.velmevik.ui.theme.AnyPlayer2Locale;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;

public final class SettingsServerView implements
		SettingsCatalog.CustomContent, SettingsServerController.Listener {

	/**
	 * Alpha byte applied to the accent colour for the unfocused best-result fill; 56 of 255 gives
	 * a faint tint, while the full accent is kept for the stroke.
	 */
	private static final int BEST_ROW_FILL_ALPHA = 56;
	// Cancel row, divider and caption that precede the running rows
	private static final int RUNNING_HEADER_VIEWS = 3;

	private final Context context;
	private final SettingsServerController controller;
	private final Runnable drawerBack;
	private final View root;
	private final TextView current, status;
	private final ProgressBar progress;
	private final LinearLayout content;
	private final List<View> focusables = new ArrayList<>();

	/**
	 * destroyed guards callbacks and posted runnables after teardown; statusLocked stops mode
	 * renderers from overwriting a selection status set earlier in the same render.
	 */
	private boolean destroyed, statusLocked;
	/**
	 * Row keys: preferredKey is the row each renderer wants focused, bestKey marks the top test
	 * result, focusedKey is the last row that took focus, currentKey is the row showing the
	 * current-server check.
	 */
	private String preferredKey, bestKey, focusedKey, currentKey;
	/**
	 * Empty outside TEST_RUNNING, so the first running snapshot after any other mode always forces
	 * a full rebuild.
	 */
	private String runningSignature = "";

	public SettingsServerView(Context context,
							  SettingsServerController controller,
							  Runnable drawerBack) {
		this.context = context;
		this.controller = controller;
		this.drawerBack = drawerBack;

		// Inflated without a parent; the drawer host attaches the returned root through view().
		root = LayoutInflater.from(context)
				.inflate(R.layout.view_settings_server, null, false);

		current = root.findViewById(R.id.currentTv_SettingsServer);
		status = root.findViewById(R.id.statusTv_SettingsServer);
		progress = root.findViewById(R.id.progressPb_SettingsServer);
		content = root.findViewById(R.id.contentLl_SettingsServer);

		current.setTypeface(AnyPlayer2Theme.typeface(context));
		status.setTypeface(AnyPlayer2Theme.typeface(context));

		// Attaching last means any listener call from the controller reaches views that are
		// already bound.
		controller.attach(this);
	}

	@Override
	public View view() {
		return root;
	}

	@Override
	public void requestInitialFocus() {
		// Posted so focus is requested after the rows are laid out; tries the renderer's preferred
		// row, then the last focused row, then the first enabled row.
		root.post(() -> {
			if (destroyed) return;
			View target = findByKey(preferredKey);
			if (target == null) target = findByKey(focusedKey);
			if (target == null && !focusables.isEmpty()) target = focusables.get(0);
			if (target != null) target.requestFocus();
		});
	}

	@Override
	public void destroy() {
		// Idempotent; detaching stops further snapshots, and the flag also makes an already posted
		// focus runnable do nothing.
		if (destroyed) return;
		destroyed = true;
		controller.detach(this);
		AnyPlayer2Accessibility.removeAllViewsSafely(content);
		focusables.clear();
	}

	@Override
	public void onServerStateChanged(SettingsServerController.Snapshot snapshot) {
		if (destroyed) return;
		render(snapshot);
	}

	private void render(SettingsServerController.Snapshot snapshot) {
		if (snapshot.mode == SettingsServerController.Mode.TEST_RUNNING) {
			// Example: five test items, SUBMITTING state and no pending server give
			// "run:5:SUBMITTING:null"; a change in count, selection state or pending server forces
			// a rebuild.
			String signature = "run:"
					+ snapshot.testItems.size()
					+ ":" + snapshot.selectionState
					+ ":" + snapshot.pendingServer;
			// The in-place path is taken only when the signature matches and the existing views
			// still have the running layout; otherwise it falls through to a full rebuild.
			if (signature.equals(runningSignature)
					&& updateRunningInPlace(snapshot)) {
				return;
			}
			runningSignature = signature;
		} else {
			runningSignature = "";
		}
		// Checked before the rows are removed, because removing the focused row drops focus and
		// the answer would always be false afterwards.
		boolean restoreFocus = hasFocusInside();
		current.setText(text(R.string.anyplayer2_server_current,
				Utils.getServerLabel(snapshot.currentServer)));
		status.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		AnyPlayer2Accessibility.removeAllViewsSafely(content);
		focusables.clear();
		// Keys from the previous render refer to removed rows, so they are reset; focusedKey is
		// kept so the same logical row can be refocused after rebuilding.
		preferredKey = null;
		bestKey = null;
		currentKey = null;
		statusLocked = false;

		// Selection status is written first and then locked, so messages like "sending" or
		// "pending" win over the mode's own status text.
		renderSelectionStatus(snapshot);
		statusLocked = status.getVisibility() == View.VISIBLE;

		switch (snapshot.mode) {
			case LIST_LOADING:
				showStatus(text(R.string.anyplayer2_server_loading));
				addAction("back", "arrow_back", text(R.string.back), null, true, drawerBack);
				break;
			case LIST_ERROR:
				showStatus(text(R.string.anyplayer2_server_list_error));
				addAction("retry-list", "refresh", text(R.string.repeat),
						null, true, controller::retryList);
				addAction("back", "arrow_back", text(R.string.back), null, true, drawerBack);
				preferredKey = "retry-list";
				break;
			case MENU_READY:
				renderMenu(snapshot);
				break;
			case MANUAL:
				renderManual(snapshot);
				break;
			case TEST_RUNNING:
				renderRunning(snapshot);
				break;
			case TEST_RESULTS:
				renderResults(snapshot);
				break;
			case TEST_ERROR:
				renderTestError(snapshot);
				break;
		}
		// Focus links are built only after every row exists, since wireFocus needs the final list
		// of enabled rows and their ids.
		wireFocus();
		if (restoreFocus) restoreFocusNow();
	}

	private void restoreFocusNow() {
		View target = findByKey(preferredKey);
		if (target == null) target = findByKey(focusedKey);
		if (target == null && !focusables.isEmpty()) target = focusables.get(0);
		// With no enabled row available now, falls back to the posted lookup, which retries after
		// layout.
		if (target != null) target.requestFocus();
		else requestInitialFocus();
	}

	// Refreshes the running rows without rebuilding them, so focus and marquee stay put
	private boolean updateRunningInPlace(SettingsServerController.Snapshot snapshot) {
		// Expects the cancel row, divider and caption plus one row per item; e.g. five items need
		// exactly eight children, otherwise a rebuild is needed.
		if (content.getChildCount()
				!= snapshot.testItems.size() + RUNNING_HEADER_VIEWS) {
			return false;
		}
		View cancel = content.getChildAt(0);
		if (!"cancel".equals(cancel.getTag())) return false;

		showStatus(text(R.string.anyplayer2_server_test_running_hint));
		progress.setVisibility(View.VISIBLE);
		// Fractional progress is scaled by 1000 and rounded, so a progress of 0.375 is sent as
		// 375.
		progress.setProgress(Math.round(snapshot.progress * 1000f));
		((TextView) cancel.findViewById(R.id.valueTv_SettingsDrawerRow))
				.setText(text(R.string.anyplayer2_server_test_count,
						completedCount(snapshot.testItems), snapshot.testItems.size()));

		// Rows are matched to items by position, relying on the running list keeping the same
		// order between snapshots with an unchanged signature.
		for (int i = 0; i < snapshot.testItems.size(); i++) {
			SpeedTestResItem item = snapshot.testItems.get(i);
			View row = content.getChildAt(i + RUNNING_HEADER_VIEWS);
			boolean available = ServerRanking.isAvailable(item);
			String value = runningValue(item);
			((TextView) row.findViewById(R.id.iconTv_SettingsDrawerRow))
					.setText(available ? "check_circle" : "pending");
			TextView valueTv = row.findViewById(R.id.valueTv_SettingsDrawerRow);
			valueTv.setText(value);
			valueTv.setVisibility(Utils.isEmpty(value) ? View.GONE : View.VISIBLE);
			CharSequence label = ((TextView) row.findViewById(R.id.labelTv_SettingsDrawerRow)).getText();
			// Content description is rebuilt so screen readers announce the updated value, not the
			// one set at inflation.
			row.setContentDescription(Utils.isEmpty(value) ? label : label + ". " + value);
		}
		return true;
	}

	private void renderSelectionStatus(SettingsServerController.Snapshot snapshot) {
		switch (snapshot.selectionState) {
			case SUBMITTING:
				showStatus(text(R.string.anyplayer2_server_sending));
				break;
			case ACCEPTED_PENDING:
				showStatus(text(R.string.anyplayer2_server_pending,
						serverName(snapshot, snapshot.selectionTarget)));
				break;
			case ERROR:
				showStatus(text(R.string.anyplayer2_server_send_error));
				break;
			default:
				// With no selection activity, a pending server from the snapshot still gets the
				// pending message, resolved to a readable name.
				if (!Utils.isEmpty(snapshot.pendingServer)) {
					showStatus(text(R.string.anyplayer2_server_pending,
							serverName(snapshot, snapshot.pendingServer)));
				}
				break;
		}
	}

	private void renderMenu(SettingsServerController.Snapshot snapshot) {
		// While a selection is being submitted, menu choices are disabled; test and manual choices
		// also need a non-empty server list.
		boolean ready = snapshot.selectionState != SettingsServerController.SelectionState.SUBMITTING;
		if (!Utils.isEmpty(snapshot.cdnServer)) {
			addAction("cdn", "cloud", text(R.string.anyplayer2_server_cdn),
					text(R.string.anyplayer2_server_cdn_hint), ready, controller::selectCdn);
		}
		addAction("test", "speed", text(R.string.anyplayer2_server_by_test),
				text(snapshot.servers.isEmpty()
						? R.string.anyplayer2_server_by_test_hint_unknown
						: R.string.anyplayer2_server_by_test_hint, snapshot.servers.size()),
				ready && !snapshot.servers.isEmpty(), controller::startTest);
		addAction("manual", "dns", text(R.string.anyplayer2_server_manual),
				text(R.string.anyplayer2_server_manual_hint),
				ready && !snapshot.servers.isEmpty(), controller::showManual);

		// Focus lands on the CDN row when it is shown, otherwise on the speed-test row.
		preferredKey = !Utils.isEmpty(snapshot.cdnServer) ? "cdn" : "test";
	}

	private void renderManual(SettingsServerController.Snapshot snapshot) {
		boolean ready = snapshot.selectionState != SettingsServerController.SelectionState.SUBMITTING;
		for (SpeedTestResItem item : snapshot.servers) {
			// The cleaned code is captured once so both the key and the click action use the same
			// value.
			String code = clean(item.getServer());
			String key = "server:" + code;
			addAction(key, "dns", serverTitle(item), region(item), ready,
					() -> controller.selectVisibleServer(code));
			// Only the server matching the current one gets the check mark and an accent chevron;
			// markCurrent must run after addAction because it looks up the added row.
			if (ServerSelectionMark.isCurrent(snapshot.currentServer, code)) {
				markCurrent(key, serverTitle(item));
			}
		}
		addAction("back", "arrow_back", text(R.string.back), null, true,
				() -> controller.consumeBack());
		// Focus defaults to the first server row, or to Back when the list is empty.
		preferredKey = snapshot.servers.isEmpty() ? "back"
				: "server:" + clean(snapshot.servers.get(0).getServer());
	}

	private void renderRunning(SettingsServerController.Snapshot snapshot) {
		showStatus(text(R.string.anyplayer2_server_test_running_hint));
		progress.setVisibility(View.VISIBLE);
		progress.setProgress(Math.round(snapshot.progress * 1000f));
		addAction("cancel", "close", text(R.string.anyplayer2_server_test_cancel),
				text(R.string.anyplayer2_server_test_count,
						completedCount(snapshot.testItems), snapshot.testItems.size()),
				true, controller::cancelTest);
		addSection(text(R.string.anyplayer2_server_tested_caption));
		for (SpeedTestResItem item : snapshot.testItems) {
			addResultInfo(item, false, false);
		}
		preferredKey = "cancel";
	}

	private void renderResults(SettingsServerController.Snapshot snapshot) {
		// bestKey is set before any row is added, because addResultInfo and renderFocus read it to
		// choose the star icon and the highlighted fill.
		SpeedTestResItem best = ServerRanking.best(snapshot.testItems);
		bestKey = best == null ? null : "result:" + clean(best.getServer());
		if (best == null) {
			showStatus(text(R.string.anyplayer2_server_test_done_empty));
		} else {
			showStatus(Utils.isEmpty(region(best))
					? text(R.string.anyplayer2_server_test_done_hint_short,
					serverCode(best.getServer()))
					: text(R.string.anyplayer2_server_test_done_hint,
					serverCode(best.getServer()), region(best)));
		}
		// The protocol-switch row appears only when the controller suggests it, ahead of the
		// repeat button.
		if (controller.shouldSuggestHls()) {
			addAction("hls", "stream", text(R.string.anyplayer2_server_protocol_btn),
					text(R.string.anyplayer2_server_protocol_switch,
							IPTVApplication.getStringUI(R.string.player_mpeg)),
					true, controller::switchToHls);
		}
		addAction("repeat-test", "refresh", text(R.string.anyplayer2_server_test_repeat),
				null, snapshot.selectionState != SettingsServerController.SelectionState.SUBMITTING,
				controller::startTest);
		addSection(text(R.string.anyplayer2_server_results_caption));
		for (SpeedTestResItem item : snapshot.testItems) {
			boolean available = ServerRanking.isAvailable(item);
			// A result is selectable only when the server is available and no selection is being
			// submitted.
			addResultInfo(item, true, available && snapshot.selectionState
					!= SettingsServerController.SelectionState.SUBMITTING);
		}
		addAction("back", "arrow_back", text(R.string.back), null, true,
				() -> controller.consumeBack());
		// Focus goes to the best result row, or to repeat-test when no server produced a usable
		// result.
		preferredKey = best == null ? "repeat-test" : "result:" + clean(best.getServer());
	}

	private void renderTestError(SettingsServerController.Snapshot snapshot) {
		showStatus(text(R.string.anyplayer2_server_test_error));
		addAction("retry-test", "refresh", text(R.string.anyplayer2_server_test_repeat),
				null, snapshot.selectionState != SettingsServerController.SelectionState.SUBMITTING,
				controller::startTest);
		addAction("back", "arrow_back", text(R.string.back), null, true,
				() -> controller.consumeBack());
		preferredKey = "retry-test";
	}

	private String runningValue(SpeedTestResItem item) {
		return stateValue(item, false, ServerRanking.isAvailable(item));
	}

	/**
	 * The row policy picks one of the value kinds from the terminal flag, availability and the
	 * not-tested marker; any other policy state is shown as unavailable.
	 */
	private String stateValue(SpeedTestResItem item, boolean terminal, boolean available) {
		return switch (ServerResultRowPolicy.state(terminal, available,
				SpeedTestManagerResult.isNotTested(item))) {
			case METRICS -> metrics(item);
			case WAITING -> text(R.string.anyplayer2_server_waiting);
			case NOT_TESTED -> text(R.string.anyplayer2_server_not_tested);
			default -> text(R.string.anyplayer2_server_unavailable);
		};
	}

	private String metrics(SpeedTestResItem item) {
		return ServerResultRowPolicy.metrics(
				text(R.string.anyplayer2_server_result_value_jitter),
				text(R.string.anyplayer2_server_result_value),
				AnyPlayer2Locale.current(),
				item.getDownload(), item.getPing(), item.getJitter(), tier(item));
	}

	/**
	 * Terminal rows carry "result:" keys and running rows "running:" keys, so a best key never
	 * matches a running row.
	 */
	private void addResultInfo(SpeedTestResItem item, boolean terminal, boolean selectable) {
		boolean available = ServerRanking.isAvailable(item);
		String value = stateValue(item, terminal, available);
		String key = (terminal ? "result:" : "running:") + clean(item.getServer());
		boolean bestRow = terminal && key.equals(bestKey);
		String icon = "check_circle";
		// Terminal icon priority: star for the best row, error for unavailable servers, check
		// otherwise.
		if (terminal) {
			if (bestRow) icon = "star";
			else if (!available) icon = "error";
			String label = bestRow ? text(R.string.anyplayer2_server_best_row,
					serverTitle(item)) : serverTitle(item);
			if (selectable) {
				addAction(key, icon, label, value, true,
						() -> controller.selectVisibleServer(item.getServer()));
			} else {
				addInformation(key, icon, label, value);
			}
			View row = rowByKey(key);
			// Non-selectable result rows get a state description: available ones are announced as
			// sending, since they are only locked while a submission runs, and the rest as
			// unavailable.
			if (row != null && !selectable) {
				ViewCompat.setStateDescription(row, text(available
						? R.string.anyplayer2_server_sending
						: R.string.anyplayer2_server_unavailable));
			}
			return;
		}
		// Running rows show a pending icon until the server is reported available.
		addInformation(key, available ? icon : "pending", serverTitle(item), value);
	}

	private void addAction(String key, String iconText, String labelText, String valueText,
						   boolean enabled, Runnable action) {
		View row = inflateRow(key, iconText, labelText, valueText);
		// Disabled rows are dimmed and left out of focusables, so focus navigation and findByKey
		// skip them.
		row.setEnabled(enabled);
		row.setClickable(enabled);
		row.setFocusable(enabled);
		row.setAlpha(enabled ? 1f : 0.42f);
		if (enabled) {
			row.setOnClickListener(v -> {
				// The null check lets a row be enabled without an action.
				if (action != null) action.run();
			});
			focusables.add(row);
		}
		content.addView(row);
		// Paints the unfocused look right away, including the best-row highlight if this key
		// matches bestKey.
		renderFocus(row, false);
	}

	private void addSection(String captionText) {
		View divider = new View(context);
		LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				Math.max(1, dimen(R.dimen.anyplayer2_live_header_divider_h)));
		line.topMargin = dp(10);
		line.setMarginStart(dimen(R.dimen.anyplayer2_set_row_pad_h));
		line.setMarginEnd(dimen(R.dimen.anyplayer2_set_row_pad_h));
		divider.setLayoutParams(line);
		divider.setBackgroundColor(context.getColor(R.color.anyplayer2_outline));
		// The divider is decorative and hidden from accessibility services; the following caption
		// is marked as a heading instead.
		divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		content.addView(divider);

		TextView caption = new TextView(context);
		caption.setText(captionText);
		caption.setTypeface(AnyPlayer2Theme.typeface(context), Typeface.BOLD);
		caption.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				dimen(R.dimen.anyplayer2_set_ts_caption));
		caption.setTextColor(context.getColor(R.color.anyplayer2_text_tertiary));
		caption.setLetterSpacing(0.06f);
		caption.setAllCaps(true);
		caption.setSingleLine(true);
		caption.setFocusable(false);
		caption.setClickable(false);
		ViewCompat.setAccessibilityHeading(caption, true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMarginStart(dimen(R.dimen.anyplayer2_set_row_pad_h));
		params.setMarginEnd(dimen(R.dimen.anyplayer2_set_row_pad_h));
		params.topMargin = dp(10);
		params.bottomMargin = dp(6);
		caption.setLayoutParams(params);
		content.addView(caption);
	}

	private void markCurrent(String key, String title) {
		// Stored before painting so renderFocus colours the chevron with the accent for this row.
		currentKey = key;
		View row = rowByKey(key);
		if (row == null) return;
		TextView mark = row.findViewById(R.id.chevronTv_SettingsDrawerRow);
		mark.setText("check");
		mark.setVisibility(View.VISIBLE);
		// Repaints with the row's actual focus so the chevron colour matches its state.
		renderFocus(row, row.hasFocus());
		row.setContentDescription(text(R.string.anyplayer2_server_current, title));
	}

	private void addInformation(String key, String iconText, String labelText, String valueText) {
		View row = inflateRow(key, iconText, labelText, valueText);
		row.setEnabled(false);
		row.setClickable(false);
		row.setFocusable(false);
		// Information rows use a lighter dim than disabled actions, and like them are never added
		// to focusables.
		row.setAlpha(0.72f);
		content.addView(row);
		renderFocus(row, false);
	}

	private View inflateRow(String key, String iconText, String labelText, String valueText) {
		View row = LayoutInflater.from(context)
				.inflate(R.layout.item_settings_drawer_row_stacked, content, false);
		// A generated id is required because wireFocus links rows by id; the tag holds the key
		// used by every lookup.
		row.setId(View.generateViewId());
		row.setTag(key);
		TextView icon = row.findViewById(R.id.iconTv_SettingsDrawerRow);
		TextView label = row.findViewById(R.id.labelTv_SettingsDrawerRow);
		TextView value = row.findViewById(R.id.valueTv_SettingsDrawerRow);
		TextView chevron = row.findViewById(R.id.chevronTv_SettingsDrawerRow);
		icon.setVisibility(View.VISIBLE);
		icon.setText(iconText);
		label.setText(labelText);
		label.setTypeface(AnyPlayer2Theme.typeface(context));
		value.setText(valueText);
		value.setTypeface(AnyPlayer2Theme.typeface(context));
		value.setVisibility(Utils.isEmpty(valueText) ? View.GONE : View.VISIBLE);
		chevron.setVisibility(View.GONE);
		row.setContentDescription(Utils.isEmpty(valueText)
				? labelText : labelText + ". " + valueText);
		row.setOnFocusChangeListener((v, focused) -> {
			renderFocus(v, focused);
			// Remembering the last focused key lets render refocus the same logical row after the
			// list is rebuilt.
			if (focused) focusedKey = String.valueOf(v.getTag());
		});
		row.setOnHoverListener((v, event) -> {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_HOVER_ENTER
					|| action == MotionEvent.ACTION_HOVER_MOVE) {
				// Hovering with a pointer moves focus to the row so the highlight follows the
				// pointer; returning false leaves the event for other handlers.
				v.requestFocus();
			}
			return false;
		});
		return row;
	}

	private void wireFocus() {
		// Links enabled rows in a wrapping loop: with three rows the first's up target is the
		// third and the third's down target is the first; a single row points to itself, and an
		// empty list adds no links.
		int size = focusables.size();
		for (int i = 0; i < size; i++) {
			View row = focusables.get(i);
			View up = focusables.get(i == 0 ? size - 1 : i - 1);
			View down = focusables.get(i == size - 1 ? 0 : i + 1);
			row.setNextFocusUpId(up.getId());
			row.setNextFocusDownId(down.getId());
			// Left and right point to the row itself, keeping horizontal presses from leaving the
			// list.
			row.setNextFocusLeftId(row.getId());
			row.setNextFocusRightId(row.getId());
		}
	}

	private void renderFocus(View row, boolean focused) {
		// Background priority is focused, then best result, then transparent; a new drawable is
		// made on each call so rows never share one.
		boolean best = bestKey != null && bestKey.equals(row.getTag());
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(dp(13));
		if (focused) {
			background.setColor(AnyPlayer2Theme.accent());
		} else if (best) {
			// Keeps the accent RGB and replaces its alpha with 56, e.g. an accent of 0xFF2196F3
			// becomes 0x382196F3.
			background.setColor((AnyPlayer2Theme.accent() & 0x00ffffff)
					| (BEST_ROW_FILL_ALPHA << 24));
			background.setStroke(dp(1), AnyPlayer2Theme.accent());
		} else {
			background.setColor(Color.TRANSPARENT);
		}
		row.setBackground(background);

		int primary = focused ? AnyPlayer2Theme.onAccent()
				: context.getColor(R.color.anyplayer2_text_primary);
		int secondary = focused ? AnyPlayer2Theme.onAccent()
				: context.getColor(R.color.anyplayer2_text_tertiary);
		// Icon and label use the accent only on an unfocused best row; a focused row always uses
		// the on-accent colour.
		int label = focused || !best ? primary : AnyPlayer2Theme.accent();

		TextView labelTv = row.findViewById(R.id.labelTv_SettingsDrawerRow);
		TextView valueTv = row.findViewById(R.id.valueTv_SettingsDrawerRow);
		((TextView) row.findViewById(R.id.iconTv_SettingsDrawerRow)).setTextColor(label);
		labelTv.setTextColor(label);
		valueTv.setTextColor(secondary);
		boolean current = currentKey != null && currentKey.equals(row.getTag());
		((TextView) row.findViewById(R.id.chevronTv_SettingsDrawerRow))
				.setTextColor(focused || !current
						? primary : AnyPlayer2Theme.accent());
		// Selecting the text views starts their marquee, so scrolling text is shown only on the
		// focused row and only when motion is enabled.
		boolean marquee = focused && AnyPlayer2Motion.isEnabled();
		labelTv.setSelected(marquee);
		valueTv.setSelected(marquee);
	}

	private void showStatus(String message) {
		// While locked, mode messages are dropped so the selection status set first stays visible.
		if (statusLocked) return;
		status.setText(message);
		status.setVisibility(View.VISIBLE);
	}

	private boolean hasFocusInside() {
		// Searches the whole root, so focus on the header or status counts as well as focus on a
		// row.
		View focused = root.findFocus();
		return focused != null;
	}

	/**
	 * Searches every child, including disabled and information rows, unlike findByKey which only
	 * sees enabled rows.
	 */
	private View rowByKey(String key) {
		if (key == null) return null;
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			if (key.equals(child.getTag())) return child;
		}
		return null;
	}

	private View findByKey(String key) {
		if (key == null) return null;
		for (View view : focusables) {
			if (key.equals(view.getTag())) return view;
		}
		return null;
	}

	private int completedCount(List<SpeedTestResItem> items) {
		return SettingsServerLabels.completed(items);
	}

	private String serverTitle(SpeedTestResItem item) {
		return SettingsServerLabels.title(item);
	}

	/**
	 * Resolves a server code to its readable title from the server list or the
	 * test results; falls back to the bare code when neither contains it.
	 */
	private String serverName(SettingsServerController.Snapshot snapshot, String server) {
		String code = clean(server);
		// Looks in the server list first, then in the test results; codes are cleaned and compared
		// ignoring case.
		if (snapshot != null && snapshot.servers != null) {
			for (SpeedTestResItem item : snapshot.servers) {
				if (code.equalsIgnoreCase(clean(item.getServer()))) {
					return serverTitle(item);
				}
			}
		}
		for (SpeedTestResItem item : snapshot == null
				? new ArrayList<SpeedTestResItem>() : snapshot.testItems) {
			if (code.equalsIgnoreCase(clean(item.getServer()))) {
				return serverTitle(item);
			}
		}
		return serverCode(server);
	}

	private String region(SpeedTestResItem item) {
		return SettingsServerLabels.region(item);
	}

	private String tier(SpeedTestResItem item) {
		// Reads the controller's live snapshot for the mpeg flag, not the snapshot being rendered.
		return text(SettingsServerLabels.tierRes(item, controller.snapshot().mpeg));
	}

	private String serverCode(String value) {
		return SettingsServerLabels.code(value);
	}

	private String clean(String value) {
		return SettingsServerLabels.clean(value);
	}

	private int dp(int value) {
		// Converts density-independent units to pixels; at density 1.5, dp(13) is 19.5 and rounds
		// to 20.
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	private int dimen(int res) {
		return context.getResources().getDimensionPixelSize(res);
	}

	private String text(int res, Object... args) {
		// Resources come from the application's language resources, so rows follow the in-app
		// locale; arguments are formatted only when given.
		if (args == null || args.length == 0) {
			return IPTVApplication.getLanguageResources().getString(res);
		}
		return IPTVApplication.getLanguageResources().getString(res, args);
	}

	private static final class SpeedTestManagerResult {
		/**
		 * An item counts as not tested when its result string equals that literal; null items
		 * count as tested.
		 */
		static boolean isNotTested(SpeedTestResItem item) {
			return item != null && "anyplayer2_not_tested".equals(item.getRes());
		}
	}
}
