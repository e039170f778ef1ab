/*
 * Builds and drives a settings screen with three sections: a status overlay ON/OFF chip pair, a
 * cache section with refresh, clear and full-clear actions, and a connection diagnostics panel
 * with four metric tiles. Views are bound in onCreateView, then onViewCreated builds the chips and
 * tiles, renders them, wires remote-key focus and the pointer, and starts a cache measurement.
 * Every change to focus (activeUI), diagnostics state or cache state ends in render(), which
 * repaints all sections from those fields. Cache work goes through the shared
 * CacheTaskCoordinator, and generation counters plus request ids drop stale callbacks.
 * onDestroyView invalidates and removes them and stops diagnostics.
 */
package com.velmevik.ui.activities.main.settings;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velmevik.R;
import com.velmevik.config.IConstants;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.controls.SettingsDataFocusGraph;
import com.velmevik.main.dto.SpeedTestResItem;
import com.velmevik.main.managers.CacheTaskCoordinator;
import com.velmevik.main.managers.UIControlManager;
import com.velmevik.main.speedtest.ConnectionDiagnostics;
import com.velmevik.main.speedtest.ServerRanking;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.dialogs.LogoutDlgFragment;
import com.velmevik.ui.activities.main.settings.dialogs.PlaylistUpdatingDlgFragment;
import com.velmevik.ui.pointer.AnyPlayer2Pointer;
import com.velmevik.ui.pointer.AnyPlayer2PointerBridge;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataFragment extends BaseFragment {
    /**
     * Used as the log tag and as the prefix of the clear-cache error report.
     */
    public static final String N = "Data";

    /**
     * Focus ids handed to UIControlManager and the pointer bridge; render compares each against
     * activeUI to draw the focus ring, and viewFor maps each back to its view.
     */
    private static final int BACK_UI = 1, REFRESH_UI = 2, CLEAR_UI = 3, DIAG_UI = 4, CLEAR_FULL_UI = 5;
    /**
     * Base id for the chips: chip i gets STATUS_UI + i, so 200 is ON and 201 is OFF. Any id at or
     * above 200 is treated as a chip.
     */
    private static final int STATUS_UI = 200;
    /**
     * With four labels and four columns, all tiles fit in one row. buildDiagTiles splits the
     * content width by this count.
     */
    private static final int DIAG_COLUMNS = 4;
    /**
     * Array index is the metric index used by diagValue and diagTone: 0 speed, 1 ping, 2 jitter, 3
     * (the default branch) loss.
     */
    private static final int[] DIAG_LABELS = {R.string.anyplayer2_data_diag_speed, R.string.anyplayer2_data_diag_ping,
            R.string.anyplayer2_data_diag_jitter, R.string.anyplayer2_data_diag_loss};

    @BindView(R.id.contentSv_DataFrag)
    ScrollView contentSv;
    @BindView(R.id.backLl_DataFrag)
    LinearLayout backLl;
    @BindView(R.id.statusLl_DataFrag)
    LinearLayout statusLl;
    @BindView(R.id.cacheLl_DataFrag)
    LinearLayout cacheLl;
    @BindView(R.id.refreshLl_DataFrag)
    LinearLayout refreshLl;
    @BindView(R.id.refreshIconTv_DataFrag)
    TextView refreshIconTv;
    @BindView(R.id.refreshTv_DataFrag)
    TextView refreshTv;
    @BindView(R.id.clearLl_DataFrag)
    LinearLayout clearLl;
    @BindView(R.id.clearFullLl_DataFrag)
    LinearLayout clearFullLl;
    @BindView(R.id.diagBtnLl_DataFrag)
    LinearLayout diagBtnLl;
    @BindView(R.id.diagIconTv_DataFrag)
    TextView diagIconTv;
    @BindView(R.id.statusChipsLl_DataFrag)
    LinearLayout statusChipsLl;
    @BindView(R.id.cacheTitleTv_DataFrag)
    TextView cacheTitleTv;
    @BindView(R.id.cacheHintTv_DataFrag)
    TextView cacheHintTv;
    @BindView(R.id.diagBtnTv_DataFrag)
    TextView diagBtnTv;
    @BindView(R.id.diagHintTv_DataFrag)
    TextView diagHintTv;
    @BindView(R.id.diagGl_DataFrag)
    GridLayout diagGl;

    private UIControlManager uiControlManager;
    private AnyPlayer2PointerBridge pointer;

    /**
     * The list position also fixes the focus id, STATUS_UI + position.
     */
    private final List<TextView> statusChips = new ArrayList<>();     // ON, OFF
    /**
     * Filled in DIAG_LABELS order, so tile i shows metric i.
     */
    private final List<View> diagTiles = new ArrayList<>();

    /**
     * A new instance is made for each run. onDestroyView stops it and nulls it.
     */
    private ConnectionDiagnostics diagnostics;
    /**
     * Last finished result; null before the first run and after an error. Its presence switches
     * the button text from run to repeat.
     */
    @Nullable private ConnectionDiagnostics.Result diagResult;
    /**
     * Guards runDiagnostics against a second start. While true, tiles show the wait text in the
     * disabled colour.
     */
    private boolean diagRunning;
    /**
     * Message shown in the hint when the last run failed or returned an unavailable result.
     */
    @Nullable private String diagError;
    /**
     * Selects the "cleared" variant of the cache hint.
     */
    private boolean cacheCleared;
    /**
     * Kept so a pending request can be removed from the coordinator before a new one is made or
     * the view dies.
     */
    private CacheTaskCoordinator.Callback cacheMeasureCallback;
    private CacheTaskCoordinator.Callback cacheClearCallback;
    /**
     * Id returned by the coordinator for the pending request. A callback is accepted only when its
     * requestId matches this field.
     */
    private long cacheMeasureRequestId;
    private long cacheClearRequestId;
    /**
     * Bumped on every new request and on teardown. Each lambda captures the value at creation and
     * ignores itself once the field moves on.
     */
    private long cacheMeasureGeneration;
    private long cacheClearGeneration;

    /**
     * Starts focus on the ON chip; setNavigation passes this to uiControlManager.start.
     */
    private int activeUI = STATUS_UI;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_data, container, false);
        // ButterKnife fills the @BindView fields from rootView; the returned unbinder is kept in
        // the base class field.
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        L.log(N, "onViewCreated()", "Settings", 1);

        setWindowFlagNoLimits();

        // Chips and tiles must exist before render paints them and before setNavigation, which
        // sizes the focus graph from statusChips and binds each chip to the pointer.
        buildChips();
        buildDiagTiles();
        render();

        setNavigation();
        // render has already shown the stored size. This request refreshes it, and its callback
        // repaints the cache section.
        measureCache();
    }

    @Override
    public void onDestroyView() {
        // Moving both generations first makes any callback still in flight return early, even if
        // the coordinator delivers it after removal.
        cacheMeasureGeneration++;
        cacheClearGeneration++;
        if (cacheMeasureCallback != null) CacheTaskCoordinator.shared().remove(cacheMeasureRequestId, cacheMeasureCallback);
        if (cacheClearCallback != null) CacheTaskCoordinator.shared().remove(cacheClearRequestId, cacheClearCallback);
        cacheMeasureCallback = null;
        cacheClearCallback = null;
        // Diagnostics callbacks also check diagHintTv for null, so a late result after this point
        // does nothing.
        if (diagnostics != null) diagnostics.stop();
        diagnostics = null;
        diagRunning = false;
        super.onDestroyView();
    }

    // region build

    private void buildChips() {
        // Clearing both the list and the container lets the chips be rebuilt without duplicates.
        statusChips.clear();
        statusChipsLl.removeAllViews();
        statusChips.add(addChip(statusChipsLl, getStringUI(R.string.anyplayer2_data_status_on), 0));
        statusChips.add(addChip(statusChipsLl, getStringUI(R.string.anyplayer2_data_status_off), 1));
    }

    private TextView addChip(@NonNull LinearLayout parent, @NonNull String text, int index) {
        // Inflating against parent without attaching gives the chip LinearLayout params, which the
        // cast below relies on.
        final TextView chip = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.item_anyplayer2_chip, parent, false);
        chip.setText(text);
        // getDimension returns pixels, hence the COMPLEX_UNIT_PX unit.
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.anyplayer2_set_ts_meta_small));
        chip.setPadding(dp(17), dp(9), dp(17), dp(9));
        // Only chips after the first get a gap, so the row starts flush left.
        if (index > 0) {
            ((LinearLayout.LayoutParams) chip.getLayoutParams()).leftMargin = dp(8);
        }
        parent.addView(chip);
        return chip;
    }

    private void buildDiagTiles() {
        diagTiles.clear();
        diagGl.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final int gap = dp(12);
        // Example at density 1: (888 − 12·3) / 4 = 852 / 4 = 213 px per tile. At density 2: (1776
        // − 72) / 4 = 426 px.
        final int width = (contentWidthPx() - gap * (DIAG_COLUMNS - 1)) / DIAG_COLUMNS;
        for (int i = 0; i < DIAG_LABELS.length; i++) {
            final View tile = inflater.inflate(R.layout.item_anyplayer2_diag_tile, diagGl, false);
            ((TextView) tile.findViewById(R.id.labelTv_AnyPlayer2DiagTile)).setText(getStringUI(DIAG_LABELS[i]));
            final GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = width;
            lp.height = GridLayout.LayoutParams.WRAP_CONTENT;
            // The last column gets no right margin, so the row fills exactly the content width.
            // For i = 3, 3 % 4 == 3, so the margin is 0.
            lp.rightMargin = (i % DIAG_COLUMNS == DIAG_COLUMNS - 1) ? 0 : gap;
            tile.setLayoutParams(lp);
            diagGl.addView(tile);
            diagTiles.add(tile);
        }
    }

    // endregion

    //  region render + actions

    private void render() {
        // Dialog and diagnostics callbacks can reach render after the views are unbound; a null
        // bound view means there is nothing to paint.
        if (statusLl == null) return;

        final int accent = AnyPlayer2Theme.accent();
        final int onAccent = AnyPlayer2Theme.onAccent();

        // TOP BAR
        backLl.setBackground(pill(color(R.color.anyplayer2_surface_2), ring(activeUI == BACK_UI)));

        // STATUS OVERLAY
        statusLl.setBackground(rounded(dp(17), color(R.color.anyplayer2_surface_1), 0));
        // Chips are repainted on every render because focus and the overlay setting both change
        // their look.
        renderChips(accent, onAccent);

        // CACHE
        cacheLl.setBackground(rounded(dp(17), color(R.color.anyplayer2_surface_2), 0));
        renderCache();

        // CONNECTION DIAG
        renderDiag();
    }

    private void renderChips(int accent, int onAccent) {
        // visible == isOn marks ON as selected when the overlay is shown and OFF when it is
        // hidden. Focus is drawn separately as a ring.
        final boolean visible = Utils.isStatusOverlayVisible();
        for (int i = 0; i < statusChips.size(); i++) {
            final boolean isOn = i == 0;
            renderChip(statusChips.get(i), visible == isOn, activeUI == STATUS_UI + i, accent, onAccent);
        }
    }

    private void renderChip(@NonNull TextView chip, boolean selected, boolean focused, int accent, int onAccent) {
        chip.setBackground(pill(selected ? accent : color(R.color.anyplayer2_surface_2), ring(focused)));
        chip.setTextColor(selected ? onAccent : color(R.color.anyplayer2_text_secondary));
    }

    private void renderCache() {
        // The title shows the size stored by the cache manager, not the freeBytes value passed to
        // the coordinator callbacks.
        final long size = Project.getProject().getCacheManager().getStoredCacheSize();
        cacheTitleTv.setText(getString(R.string.anyplayer2_data_cache_title, Utils.getFileSizeStr(size)));
        cacheHintTv.setText(getStringUI(cacheCleared
                ? R.string.anyplayer2_data_cache_hint_cleared : R.string.anyplayer2_data_cache_hint));

        refreshLl.setBackground(pill(AnyPlayer2Theme.container(), ring(activeUI == REFRESH_UI)));
        refreshIconTv.setTextColor(color(R.color.anyplayer2_on_container));
        refreshTv.setTextColor(color(R.color.anyplayer2_on_container));

        // Unlike the other buttons, the clear buttons always have a border. Focus switches it from
        // the strong outline colour to the primary text colour instead of adding a ring.
        clearLl.setBackground(pill(color(R.color.anyplayer2_surface_2),
                activeUI == CLEAR_UI ? color(R.color.anyplayer2_text_primary) : color(R.color.anyplayer2_outline_strong)));

        clearFullLl.setBackground(pill(color(R.color.anyplayer2_surface_2),
                activeUI == CLEAR_FULL_UI ? color(R.color.anyplayer2_text_primary) : color(R.color.anyplayer2_outline_strong)));
    }

    private void renderDiag() {
        diagBtnLl.setBackground(pill(color(R.color.anyplayer2_surface_2), ring(activeUI == DIAG_UI)));
        diagIconTv.setTextColor(AnyPlayer2Theme.accent());
        diagBtnTv.setTextColor(color(R.color.anyplayer2_text_primary));
        // Shows "run" until a result exists and "repeat" after; an error clears the result and
        // brings "run" back.
        diagBtnTv.setText(getStringUI(diagResult == null
                ? R.string.anyplayer2_data_diag_run : R.string.anyplayer2_data_diag_repeat));
        diagHintTv.setText(diagHint());

        for (int i = 0; i < diagTiles.size(); i++) {
            final View tile = diagTiles.get(i);
            tile.setBackground(rounded(dp(13), color(R.color.anyplayer2_surface_1), 0));
            final TextView value = (TextView) tile.findViewById(R.id.valueTv_AnyPlayer2DiagTile);
            value.setText(diagValue(i));
            value.setTextColor(diagTone(i));
        }
    }

    @NonNull
    private String diagHint() {
        // Precedence is running, then error, then no result, then the finished summary with
        // server, time and tier.
        if (diagRunning) return getString(R.string.anyplayer2_data_diag_hint_running, serverLabel());
        if (diagError != null) return getString(R.string.anyplayer2_data_diag_hint_error, diagError);
        if (diagResult == null) return getStringUI(R.string.anyplayer2_data_diag_hint);
        return getString(R.string.anyplayer2_data_diag_hint_done, serverLabel(),
                Utils.getTimeStr(diagResult.measuredAt), tierLabel());
    }

    /** Measured server, else the current updating server from settings. */
    @NonNull
    private String serverLabel() {
        String server = diagResult == null ? null : diagResult.server;
        // Uses the measured server when the result names one, else the "server_updating_current"
        // setting, with orEmpty turning a missing value into an empty string.
        if (isEmpty(server)) {
            server = Utils.orEmpty(Project.getProject().getDBManager().getSettingsValue("server_updating_current"));
        }
        return Utils.getServerLabel(server);
    }

    /** Quality tier of the measured server. */
    @NonNull
    private String tierLabel() {
        if (diagResult == null) return getStringUI(R.string.anyplayer2_server_dash);
        // Wraps the measured speed, jitter and ping in a SpeedTestResItem, with blank other
        // fields, so ServerRanking.tier can grade it like a listed server.
        final SpeedTestResItem measured = new SpeedTestResItem("", diagResult.server, "", false,
                diagResult.downloadMbps, diagResult.jitterMs, diagResult.pingMs, "");
        // Tiers 1 to 5 map to not recommended, SD, 720, 1080 and 4K. Any other value reads as
        // unavailable.
        switch (ServerRanking.tier(measured, isMpeg())) {
            case 1: return getStringUI(R.string.anyplayer2_server_not_recommended);
            case 2: return getStringUI(R.string.anyplayer2_server_tier_sd);
            case 3: return getStringUI(R.string.anyplayer2_server_tier_720);
            case 4: return getStringUI(R.string.anyplayer2_server_tier_1080);
            case 5: return getStringUI(R.string.anyplayer2_server_tier_4k);
            default: return getStringUI(R.string.anyplayer2_server_unavailable);
        }
    }

    private boolean isMpeg() {
        final String mode = Utils.orEmpty(
                Project.getProject().getDBManager().getSettingsValue("player_live_video"));
        // Compares the stored live-video mode with the player_mpeg string, so the tier is graded
        // for that mode only when they match exactly.
        return mode.contentEquals(getStringUI(R.string.player_mpeg));
    }

    @NonNull
    private String diagValue(int metric) {
        // While a run is active, every tile shows the wait text, whatever the previous result was.
        if (diagRunning) return getStringUI(R.string.anyplayer2_data_diag_wait);
        // An unavailable result is still kept in diagResult, but its numbers are not shown.
        if (diagResult == null || !diagResult.isAvailable()) return getStringUI(R.string.anyplayer2_data_diag_dash);
        switch (metric) {
            // Locale.ENGLISH keeps a dot as the decimal separator in every locale: 12.345 Mbps
            // becomes "12.3".
            case 0: return getString(R.string.anyplayer2_data_diag_mbps,
                    String.format(Locale.ENGLISH, "%.1f", diagResult.downloadMbps));
            // Milliseconds are rounded to whole numbers: a ping of 48.6 shows as 49.
            case 1: return getString(R.string.anyplayer2_data_diag_ms, Math.round(diagResult.pingMs));
            case 2: return getString(R.string.anyplayer2_data_diag_ms, Math.round(diagResult.jitterMs));
            default: return getString(R.string.anyplayer2_data_diag_percent,
                    String.format(Locale.ENGLISH, "%.1f", diagResult.lossPercent));
        }
    }

    /** Success/warning/error tone per metric, disabled colour when there is no usable result. */
    private int diagTone(int metric) {
        // Uses the same no-usable-data conditions as diagValue, so dashes and wait text are always
        // grey.
        if (diagResult == null || diagRunning || !diagResult.isAvailable()) {
            return color(R.color.anyplayer2_text_disabled);
        }
        switch (metric) {
            // Example: 7 Mbps fails the 10 check but passes 2.5, giving the warning colour. Below
            // 2.5 gives the error colour.
            case 0: return tone(diagResult.downloadMbps >= 10f, diagResult.downloadMbps >= 2.5f);
            // Ping at or below zero fails both checks and shows as an error. 130 ms fails the
            // first check and passes the second, giving a warning.
            case 1: return tone(diagResult.pingMs > 0f && diagResult.pingMs < 125f, diagResult.pingMs > 0f && diagResult.pingMs < 250f);
            case 2: return tone(diagResult.jitterMs < 30f, diagResult.jitterMs < 60f);
            // Loss under 1% is success, 1% up to but not including 5% is warning, and 5% or more
            // is error.
            default: return tone(diagResult.lossPercent < 1f, diagResult.lossPercent < 5f);
        }
    }

    /**
     * good wins over acceptable; acceptable only matters when good is false.
     */
    private int tone(boolean good, boolean acceptable) {
        if (good) return color(R.color.anyplayer2_success);
        return color(acceptable ? R.color.anyplayer2_warning : R.color.anyplayer2_error);
    }

    //  endregion

    // region actions

    /** ON/OFF status overlay toggle. */
    private void setStatusOverlayVisible(boolean visible) {
        Utils.setStatusOverlayVisible(visible);
        L.log(N, "setStatusOverlayVisible(): " + visible, "Settings");
        // Repaints so the selected chip follows the new setting at once.
        render();
    }

    private void refreshPlaylist() {
        final FragmentActivity act = getActivity();
        if (act == null) return;
        // The method reference receives the dialog's numeric result once the update dialog reports
        // back.
        final PlaylistUpdatingDlgFragment.IPlaylistUpdatingDlgFragment listener = this::onPlaylistUpdated;
        PlaylistUpdatingDlgFragment.newInstance(listener)
                .show(act.getSupportFragmentManager(), "PlaylistUpdatingDlgFragment");
    }

    /** Re-measures the cache when the playlist update finished with result 3 or 4. */
    private void onPlaylistUpdated(int res) {
        // Only results 3 and 4 trigger a re-measure. Others are just logged.
        if ((res != 3) && (res != 4)) {
            L.log(N, "onPlaylistUpdated(): res = " + res, "Settings");
            return;
        }
        L.log(N, "onPlaylistUpdated(): shared maintenance DONE", "Settings");
        // Result 3 switches the hint to the cleared text; result 4 restores the normal hint but
        // still re-measures.
        cacheCleared = res == 3;
        measureCache();
    }

    private void clearCache() {
        // Starting a clear also cancels any pending measurement, so an older size cannot overwrite
        // the cleared state.
        final long generation = ++cacheClearGeneration;
        cacheMeasureGeneration++;
        if (cacheMeasureCallback != null) {
            CacheTaskCoordinator.shared().remove(cacheMeasureRequestId, cacheMeasureCallback);
            cacheMeasureCallback = null;
        }
        cacheClearCallback = (requestId, freeBytes, error) -> {
            // Drops the callback if a newer clear started, the id is not the current request, or
            // the view is gone.
            if (generation != cacheClearGeneration || requestId != cacheClearRequestId || cacheTitleTv == null) return;
            cacheClearCallback = null;
            cacheClearRequestId = 0L;
            if (error != null) {
                L.log(N, "clearCache(): failed", "Settings", 4);
                // The empty lambda means nothing extra runs after the dialog.
                showWrongDlg(getStringUI(R.string.clear_cache_error), getStringUI(R.string.to_support), N + ": clearCache(): ", () -> {});
                return;
            }
            cacheCleared = true;
            // A full render is used here, not just renderCache, so the hint and focus look update
            // together.
            render();
        };
        cacheClearRequestId = CacheTaskCoordinator.shared().clear(cacheClearCallback);
    }

    private void measureCache() {
        final long generation = ++cacheMeasureGeneration;
        // Only one measurement is tracked at a time; the previous callback is removed before
        // replacing it.
        if (cacheMeasureCallback != null) CacheTaskCoordinator.shared().remove(cacheMeasureRequestId, cacheMeasureCallback);
        cacheMeasureCallback = (requestId, freeBytes, error) -> {
            if (generation != cacheMeasureGeneration || requestId != cacheMeasureRequestId || cacheTitleTv == null) return;
            cacheMeasureCallback = null;
            cacheMeasureRequestId = 0L;
            // Only the cache section changes here, so the other sections are not repainted.
            renderCache();
        };
        cacheMeasureRequestId = CacheTaskCoordinator.shared().measure(cacheMeasureCallback);
    }

    private void confirmClearCache() {
        final FragmentActivity act = getActivity();
        if (act == null) return;
        // Shows a yes/no dialog with the cache-clear message; the clear starts only on a positive
        // answer.
        LogoutDlgFragment.newInstance(getStringUI(R.string.anyplayer2_data_cache_clear_confirm), res -> { if (res) clearCache(); })
                .show(act.getSupportFragmentManager(), "LogoutDlgFragment");
    }

    /** Asks for confirmation, then logs out and clears all data. */
    private void confirmFullClear() {
        final FragmentActivity act = getActivity();
        if (act == null) return;
        // A positive answer goes to logoutAndClear; a negative one does nothing.
        LogoutDlgFragment.newInstance(getStringUI(R.string.anyplayer2_data_clear_full_confirm), res -> { if (res) logoutAndClear(); })
                .show(act.getSupportFragmentManager(), "LogoutDlgFragment");
    }

    private void runDiagnostics() {
        // A second press while a run is active is ignored.
        if (diagRunning) return;
        diagRunning = true;
        diagError = null;
        // Renders before starting so the tiles show the wait text and the hint names the server
        // right away.
        render();

        diagnostics = new ConnectionDiagnostics();
        diagnostics.start(new ConnectionDiagnostics.Callback() {
            @Override
            public void onDone(@NonNull ConnectionDiagnostics.Result result) {
                // The bound hint view turns null once the view is destroyed; a late result is then
                // dropped.
                if (diagHintTv == null) return;
                diagRunning = false;
                diagResult = result;
                // An unavailable result is stored but also sets an error, so the hint shows the
                // error and the tiles show dashes.
                if (!result.isAvailable()) {
                    diagError = getStringUI(R.string.anyplayer2_server_unavailable);
                }
                render();
            }

            @Override
            public void onError(@NonNull ConnectionDiagnostics.ErrorReason reason) {
                if (diagHintTv == null) return;
                L.log(N, "runDiagnostics(): " + reason, "Settings", 4);
                diagRunning = false;
                diagResult = null;
                // NO_SERVER and NOT_IN_CONFIG show the no-server text, TIMEOUT shows unavailable,
                // and every other reason shows a generic failure.
                diagError = (reason == ConnectionDiagnostics.ErrorReason.NO_SERVER
                        || reason == ConnectionDiagnostics.ErrorReason.NOT_IN_CONFIG)
                        ? getStringUI(R.string.anyplayer2_data_diag_no_server)
                        : reason == ConnectionDiagnostics.ErrorReason.TIMEOUT
                        ? getStringUI(R.string.anyplayer2_server_unavailable)
                        : getStringUI(R.string.something_went_wrong);
                render();
            }
        });
    }

    // endregion

    // region navigation

    private void setNavigation() {
        uiControlManager = new UIControlManager(new UIControlManager.ControlListener() {
            @Override public void onSetFocus(int controlId) {
                // Storing the id first lets render draw the new focus before the view is scrolled
                // into sight.
                activeUI = controlId;
                render();
                scrollIntoView(viewFor(controlId));
            }
            @Override public void onKillFocus(int controlId) { }
            @Override public void onAction(int controlId, IConstants.BUTTON button) {
                // BACK leaves from any control. Only CENTER runs the focused control's action.
                if (button == IConstants.BUTTON.BACK) { back(); return; }
                if (button != IConstants.BUTTON.CENTER) return;
                // Chip ids come last: 200 sets the overlay visible and 201 hides it.
                if (controlId == BACK_UI) back();
                else if (controlId == REFRESH_UI) refreshPlaylist();
                else if (controlId == CLEAR_UI) confirmClearCache();
                else if (controlId == CLEAR_FULL_UI) confirmFullClear();
                else if (controlId == DIAG_UI) runDiagnostics();
                else if (controlId >= STATUS_UI) setStatusOverlayVisible(controlId == STATUS_UI);
            }
        });
        // The focus graph is built for the current chip count, matching the STATUS_UI + i ids.
        uiControlManager.load(SettingsDataFocusGraph.build(statusChips.size()));
        uiControlManager.start(activeUI);
        bindPointer();
    }

    /** Maps the pointer to the already-focusable controls (see {@link AnyPlayer2PointerBridge}). */
    private void bindPointer() {
        // Clears the previous bridge before making a new one, so rebinding does not leave old
        // targets behind.
        if (pointer != null) pointer.clear();
        pointer = new AnyPlayer2PointerBridge(uiControlManager, pointerRoot());
        pointer.bind(backLl, BACK_UI);
        pointer.bind(refreshLl, REFRESH_UI);
        pointer.bind(clearLl, CLEAR_UI);
        pointer.bind(clearFullLl, CLEAR_FULL_UI);
        pointer.bind(diagBtnLl, DIAG_UI);
        for (int i = 0; i < statusChips.size(); i++) {
            pointer.bind(statusChips.get(i), STATUS_UI + i);
        }
    }

    private View viewFor(int id) {
        if (id == BACK_UI) return backLl;
        if (id == REFRESH_UI) return refreshLl;
        if (id == CLEAR_UI) return clearLl;
        if (id == CLEAR_FULL_UI) return clearFullLl;
        // Diagnostics focus scrolls to the tile grid rather than the button, so the results come
        // into view.
        if (id == DIAG_UI) return diagGl;
        // Maps a chip id back to its list index, e.g. 201 gives chip 1 (OFF).
        if (id >= STATUS_UI) return statusChips.get(id - STATUS_UI);
        return null;
    }

    private void scrollIntoView(@Nullable View view) {
        // In pointer mode the user scrolls by hand, so focus changes do not move the view.
        if (AnyPlayer2Pointer.isPointerMode()) return;
        if (view == null || contentSv == null) return;
        // Posting defers the math until after the pending layout pass, so the view's size and
        // position are current.
        contentSv.post(() -> {
            if (contentSv == null || contentSv.getChildCount() == 0) return;
            // The view's own bounds are converted to scroll-view coordinates, then requested
            // visible on its content child without animation.
            final Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
            contentSv.offsetDescendantRectToMyCoords(view, rect);
            contentSv.requestChildRectangleOnScreen(contentSv.getChildAt(0), rect, false);
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // DPAD_DOWN while diagnostics is focused never reaches the focus manager. Both down and up
        // are consumed, and only the release scrolls 120 dp.
        if ((activeUI == DIAG_UI) && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (event.getAction() == KeyEvent.ACTION_UP && contentSv != null) {
                contentSv.smoothScrollBy(0, dp(120));
            }
            return true;
        }
        // Before setNavigation has run, keys are not consumed.
        return uiControlManager != null && uiControlManager.dispatchKeyEvent(event);
    }

    // endregion

    // region helpers

    private int ring(boolean focused) {
        // A transparent ring makes rounded() skip the stroke, so unfocused controls have no
        // border.
        return focused ? color(R.color.anyplayer2_text_primary) : Color.TRANSPARENT;
    }

    @NonNull
    private GradientDrawable rounded(int radiusPx, int fill, int stroke) {
        final GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setCornerRadius(radiusPx);
        d.setColor(fill);
        // Any non-transparent stroke is drawn 1.5 dp wide.
        if (stroke != Color.TRANSPARENT) d.setStroke(dp(1.5f), stroke);
        return d;
    }

    @NonNull
    private GradientDrawable pill(int fill, int stroke) {
        // A fixed 19 dp radius gives the buttons and chips their pill shape.
        return rounded(dp(19), fill, stroke);
    }

    private int color(int colorId) {
        // A null theme resolves the colour without theme attributes.
        return getResources().getColor(colorId, null);
    }

    private int contentWidthPx() {
        // The content width is a fixed 888 dp, not measured from the layout, so tile widths do not
        // follow the actual screen.
        return dp(888);
    }

    private int dp(float dp) {
        // Rounds to the nearest pixel: 1.5 dp at density 2 is 3 px, and 17 dp at density 1.5 is
        // 25.5, which rounds to 26 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // endregion
}
