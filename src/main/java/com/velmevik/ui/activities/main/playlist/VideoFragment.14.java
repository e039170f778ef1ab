package com.velmevik.ui.activities.main.playlist;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.Format;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.dto.TVProgramItem;
import com.velmevik.main.managers.ChannelHistory;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.time.AnyPlayer2Time;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.playlist.adapters.ChannelsPanelAdapter;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.controls.recycler.layouts.FastLinearLayoutManager;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.MobilePlayerTouchLayer;
import com.velmevik.ui.remote.RemoteOverlayPolicy;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {

    @BindView(R.id.channelsLl_VideoFrag)
    LinearLayout channelsLl;

    @BindView(R.id.channelsListFrame_VideoFrag)
    FrameLayout channelsListFrame;

    @BindView(R.id.channelsTitleTv_VideoFrag)
    TextView channelsTitleTv;

    @BindView(R.id.channelsRv_VideoFrag)
    FastRecyclerView channelsRv;

    @BindView(R.id.channelsScrollIndicatorV_VideoFrag)
    LiveScrollIndicator channelsScrollIndicatorV;

    @BindView(R.id.menuLl_VideoFrag)
    LinearLayout menuLl;

    @BindView(R.id.optionLl_VideoFrag)
    LinearLayout optionLl;

    @BindView(R.id.optionTitleTv_VideoFrag)
    TextView optionTitleTv;

    @BindView(R.id.optionCloseTv_VideoFrag)
    TextView optionCloseTv;

    @BindView(R.id.optionSv_VideoFrag)
    ScrollView optionSv;

    @BindView(R.id.optionRowsLl_VideoFrag)
    LinearLayout optionRowsLl;

    ChannelItem channel;

    APPlayerImpl player;

    int activeUI;

    /** Overlay panel currently open; 0 for none. */
    private int panel = 0;

    /** Whether the open channel panel lists recently watched channels. */
    boolean channelsPanelHistory;
    private int menuIndex;
    private int optionIndex;

    private final List<MenuAction> menuActions = new ArrayList<>();

    private final List<PlayerOption> options = new ArrayList<>();

    private final List<View> optionRows = new ArrayList<>();

    private final ChannelsPanelAdapter channelsAdapter = new ChannelsPanelAdapter(IPTVApplication.getAppContext());

    private int channelsRowStride = 0;

    boolean scrolledFlag;

    private boolean mobilePortrait;
    private boolean mobileLandscape;
    private boolean optionsOpenedByRemote;
    private boolean statsOpenedFromChrome;

    private static final class PlayerOption {
        final int sectionResId;
        final String label;
        final String hint;
        final boolean selected;
        final Runnable apply;

        PlayerOption(String label, String hint, boolean selected, Runnable apply) {
            this(0, label, hint, selected, apply);
        }

        PlayerOption(int sectionResId, String label, String hint, boolean selected, Runnable apply) {
            this.sectionResId = sectionResId;
            this.label = label;
            this.hint = hint;
            this.selected = selected;
            this.apply = apply;
        }
    }

    /**
     * Restyles the option panel from panel, optionIndex and the layout mode. optionRows and
     * options are parallel lists, read by the same index. Does nothing before the views are bound.
     */
    private void renderOptions(boolean scroll) {
        if (optionLl == null) {
            return;
        }
        int accent = AnyPlayer2Theme.accent();
        int onAccent = AnyPlayer2Theme.onAccent();
        Typeface theme = AnyPlayer2Theme.typeface(requireContext());
        // Panel 5 highlights no row and uses smaller label text.
        boolean stats = panel == 5;

        optionLl.setBackground(rounded(dp(14), AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1)), 0));
        if (optionCloseTv != null) {
            // The close hint names the target that closing will return to. That target depends on
            // whether a remote opened the panel and, for panel 5, whether it was opened from the
            // chrome.
            boolean toFrame = RemoteOverlayPolicy.closeOptionsTo(
                    optionsOpenedByRemote, panel == 5 && statsOpenedFromChrome)
                    == RemoteOverlayPolicy.CloseTo.FRAME;
            optionCloseTv.setText(getStringUI(toFrame
                    ? R.string.anyplayer2_player_panel_close_hint_close
                    : R.string.anyplayer2_player_panel_close_hint));
        }
        // Portrait centres the panel; TV docks it to the end edge.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) optionLl.getLayoutParams();
        // 0 is ConstraintLayout's PARENT_ID. Portrait anchors both top and bottom, and
        // verticalBias 0.5 centres the panel between them. Other modes drop the top anchor so the
        // panel hangs from the bottom.
        lp.topToTop = mobilePortrait ? 0 : ConstraintLayout.LayoutParams.UNSET;
        if (mobilePortrait) {
            // Portrait: full width with side insets, sized to its rows.
            lp.width = 0;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.verticalBias = 0.50f;
            lp.topMargin = dp(18);
            lp.bottomMargin = dp(18);
            lp.setMarginStart(dp(12));
            lp.setMarginEnd(dp(12));
        } else if (mobileLandscape) {
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            applyLandscapePanel(optionLl, lp, false);
        } else {
            lp.width = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_w);
            lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            lp.setMarginStart(0);
            lp.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_end));
        }
        optionLl.setLayoutParams(lp);
        // Header padding on top, hint band padding at the bottom.
        int headerTop = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_header_top);
        int hintBottom = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_hint_row_bottom);
        int hintInset = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_hint_inset);
        optionLl.setPaddingRelative(0, headerTop, 0, hintBottom);
        ((View) optionTitleTv.getParent()).setPaddingRelative(hintInset, 0, hintInset, 0);
        optionTitleTv.setTypeface(theme, Typeface.BOLD);
        scaleText(optionTitleTv, R.dimen.anyplayer2_ts_section);

        for (int i = 0; i < optionRows.size(); i++) {
            View row = optionRows.get(i);
            PlayerOption option = options.get(i);
            // Focus highlight and the check mark are independent. The mark shows the option that
            // is currently in effect, whichever row has focus.
            boolean selected = !stats && i == optionIndex;
            row.setBackgroundColor(selected ? accent : android.graphics.Color.TRANSPARENT);
            AnyPlayer2Motion.focusScale(row, selected, 1.02f);

            TextView label = row.findViewById(R.id.labelTv_AnyPlayer2PlayerOption);
            TextView hint = row.findViewById(R.id.hintTv_AnyPlayer2PlayerOption);
            TextView mark = row.findViewById(R.id.markTv_AnyPlayer2PlayerOption);
            label.setTypeface(theme, Typeface.BOLD);
            label.setTextColor(selected ? onAccent : color(R.color.anyplayer2_text_primary));
            scaleText(label, stats ? R.dimen.anyplayer2_ts_meta : R.dimen.anyplayer2_ts_list_row);
            hint.setTypeface(theme);
            hint.setTextColor(selected ? onAccent : color(R.color.anyplayer2_text_tertiary));
            hint.setAlpha(selected ? 0.75f : 1f);
            scaleText(hint, R.dimen.anyplayer2_ts_meta_small);
            mark.setVisibility(option.selected ? View.VISIBLE : View.INVISIBLE);
            mark.setTextColor(selected ? onAccent : accent);
        }
        if (!optionRows.isEmpty()) {
            // Let the focused row's scale-up draw outside the rows container.
            AnyPlayer2Motion.allowOverflow(optionRowsLl, optionRowsLl);
        }

        // Row-based sizing runs before applyPanelScale so the scale applies to the final size.
        if (panelGrowsByRows()) {
            sizePanelToRows(optionLl, optionSv, optionRowsLl);
        }
        applyPanelScale(optionLl, 1f, 1f);

        if (scroll) {
            scrollOptionIntoView();
        }
    }

    /**
     * Posted so the row has been laid out and has a real width and height. The checks inside cover
     * the scroll view or row being gone by the time the post runs.
     */
    private void scrollOptionIntoView() {
        if (optionIndex < 0 || optionIndex >= optionRows.size()) {
            return;
        }
        View row = optionRows.get(optionIndex);
        optionSv.post(() -> {
            if (optionSv == null || optionSv.getChildCount() == 0 || row.getParent() == null) {
                return;
            }
            Rect rect = new Rect(0, 0, row.getWidth(), row.getHeight());
            optionSv.offsetDescendantRectToMyCoords(row, rect);
            optionSv.requestChildRectangleOnScreen(optionSv.getChildAt(0), rect, false);
        });
    }

    /**
     * Returns an empty string when there is no player or no current audio format.
     */
    private String currentAudioName() {
        Format format = player == null ? null : player.getCurrentAudioFormat();
        if (format == null) {
            return "";
        }
        return audioTrackName(format, player.getSelectedAudioTrack());
    }

    private String audioTrackName(Format format, int index) {
        String language = languageName(format.language);
        if (!isEmpty(language)) {
            return language;
        }
        // Unnamed tracks get a 1-based number, so track index 0 is shown as 1.
        return Utils.getString(getStringUI(R.string.anyplayer2_vodplayer_audio_unnamed), index + 1);
    }

    /**
     * Example: 6 channels with "audio/ac3" gives "5.1 · AC3". The separator is added only when
     * both parts are present.
     */
    private String audioTrackHint(Format format) {
        StringBuilder out = new StringBuilder();
        if (format.channelCount > 0) {
            out.append(channelsLabel(format.channelCount));
        }
        String codec = codecName(format.sampleMimeType);
        if (!isEmpty(codec)) {
            if (out.length() > 0) {
                out.append(" \u00b7 ");
            }
            out.append(codec);
        }
        return out.toString();
    }

    /**
     * Only 1, 2, 6 and 8 have fixed names. Any other count is shown as N.0, e.g. 4 gives "4.0".
     */
    private String channelsLabel(int channelCount) {
        if (channelCount == 1) {
            return "1.0";
        }
        if (channelCount == 2) {
            return "2.0";
        }
        if (channelCount == 6) {
            return "5.1";
        }
        if (channelCount == 8) {
            return "7.1";
        }
        return channelCount + ".0";
    }

    /**
     * Drops the type before the slash and uppercases the rest, e.g. "audio/mp4a-latm" gives
     * "MP4A-LATM". A value without a slash is returned unchanged and not uppercased.
     */
    private String codecName(String mime) {
        if (mime == null) {
            return "";
        }
        int slash = mime.indexOf('/');
        return slash < 0 ? mime : mime.substring(slash + 1).toUpperCase(Locale.ENGLISH);
    }

    /**
     * Names the track language in the app's UI language, not the device default. Locale.ENGLISH
     * keeps the uppercasing independent of the default locale.
     */
    private String languageName(String language) {
        if (isEmpty(language)) {
            return "";
        }
        return new java.util.Locale(language)
                .getDisplayLanguage(new java.util.Locale(locale()))
                .toUpperCase(java.util.Locale.ENGLISH);
    }

    /**
     * Falls back to "ru" when no language setting is saved or it is empty.
     */
    private String locale() {
        String saved = Project.getProject().getDBManager().getSettingsValue("app_language");
        return isEmpty(saved) ? "ru" : saved;
    }

    /**
     * Pause is cleared first so the stream does not resume into a paused state. A timeshift return
     * is tried first. Only if that declines is the download stopped and live restarted.
     */
    private void backToLive() {
        if (player == null || player.getPlayer() == null) {
            return;
        }
        closeMenu();
        if (player.isPause()) {
            hidePauseUI();
            player.setPauseFlag(false);
        }
        if (returnToTimeshiftLive("menu: back to live")) {
            showChrome();
            return;
        }
        player.pauseDownload();
        playVideo("menu: back to live");
        showChrome();
    }

    /**
     * Leaves the menu open and does nothing when no archive programme covers the current time.
     */
    private void restartProgramFromStart() {
        if (player == null || player.getPlayer() == null || channel == null) {
            return;
        }
        TVProgramItem program = channel.getTVProgramArchive(AnyPlayer2Time.nowMs());
        if (program == null) {
            L.log("Video", "restartProgramFromStart(): Error! : tvProgram = null : -> return", "Video frag", 4);
            return;
        }
        long start = program.getStart();
        L.log("Video", "restartProgramFromStart(): start = " + Utils.getSV(start) + " : " + Utils.getShortTvProgramTitle(program), "Video frag");
        closeMenu();
        activeUI = 2;
        scrolledFlag = true;
        // All three start values are set before playVideoArchive so the archive opens at the
        // programme start.
        player.setVideoTime(start, "Video restartProgramFromStart()");
        player.setVideoTimeStart(start, "Video restartProgramFromStart()");
        player.setTVProgramStart(start);
        player.setPauseFlag(false);
        player.playVideoArchive("restart from program start", true);
        showChrome();
    }

    /**
     * Keys while a panel is open. Panel 1 drives menuActions, panel 5 scrolls optionSv by 60dp per
     * press, and any other value steps through optionRows. The method always returns true, so no
     * key reaches the player while a panel is open.
     */
    private boolean onPanelKey(KeyEvent event) {
        int key = event.getKeyCode();
        boolean option = panel != 1;
        boolean optionList = option && panel != 5;
        boolean vertical = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
        // Up/Down act on key down, everything else on key up.
        if (vertical) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
        } else if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (optionList) {
                    if (!optionRows.isEmpty()) {
                        // Wraps around: Up from row 0 goes to the last row, and Down from the last
                        // row goes back to 0.
                        optionIndex = optionIndex <= 0 ? optionRows.size() - 1 : optionIndex - 1;
                    }
                    renderOptions();
                } else if (option) {
                    optionSv.smoothScrollBy(0, -dp(60));
                } else {
                    if (!menuActions.isEmpty()) {
                        menuIndex = menuIndex <= 0 ? menuActions.size() - 1 : menuIndex - 1;
                    }
                    renderMenu();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (optionList) {
                    if (!optionRows.isEmpty()) {
                        optionIndex = optionIndex >= optionRows.size() - 1 ? 0 : optionIndex + 1;
                    }
                    renderOptions();
                } else if (option) {
                    optionSv.smoothScrollBy(0, dp(60));
                } else {
                    if (!menuActions.isEmpty()) {
                        menuIndex = menuIndex >= menuActions.size() - 1 ? 0 : menuIndex + 1;
                    }
                    renderMenu();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (option) {
                    closeOptions();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!option) {
                    closeMenuAnimated();
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (option) {
                    // The bounds check uses options.size() while navigation uses
                    // optionRows.size(). Both lists must stay the same length. On panel 5, Enter
                    // only closes.
                    if (optionList && optionIndex >= 0 && optionIndex < options.size()) {
                        options.get(optionIndex).apply.run();
                    }
                    closeOptions();
                } else if (menuIndex >= 0 && menuIndex < menuActions.size()) {
                    menuActions.get(menuIndex).run.run();
                }
                return true;

            default:
                // The open panel consumes every other key.
                return true;
        }
    }

    private void initChannelsPanel() {
        channelsRv.setLayoutManager(new FastLinearLayoutManager(getContext()));

        // No item animator: the list is rebound wholesale with notifyDataSetChanged when the panel
        // opens.
        channelsRv.setItemAnimator(null);
        channelsRv.setHasFixedSize(true);
        channelsRv.setItemViewCacheSize(14);

        channelsRv.setAdapter(channelsAdapter);
        channelsRv.setReverseOn(false);

        channelsScrollIndicatorV.setMinThumbHeight(
                getResources().getDimension(R.dimen.anyplayer2_player_panel_scroll_thumb_h));
        channelsRv.setStandardDpadNavigation(true);
        // Taps only act in mobile row-touch mode with the channel panel (6) open. The tapped row
        // is selected and played at once.
        final GestureDetector mobileChannelTap = new GestureDetector(requireContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent event) {
                        // Claim the down so the following tap can be detected.
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        if (!MobilePlayerTouchLayer.rows(mobileTouchUi()) || panel != 6) {
                            return false;
                        }
                        View row = channelsRv.findChildViewUnder(event.getX(), event.getY());
                        if (row == null) {
                            return false;
                        }
                        int pos = channelsRv.getChildAdapterPosition(row);
                        if (pos == RecyclerView.NO_POSITION) {
                            return false;
                        }
                        setChannelSelection(pos);
                        playSelectedChannel();
                        return true;
                    }
                });
        channelsRv.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
                // Only watches events for the detector and never intercepts, so the RecyclerView
                // still scrolls normally.
                if (MobilePlayerTouchLayer.rows(mobileTouchUi())) {
                    mobileChannelTap.onTouchEvent(event);
                }
                return false;
            }
        });
        channelsRv.setDelegate(new FastRecyclerView.FastRecyclerViewDelegate() {
            @Override
            public void selectItem(int pos, int col, boolean selected) {
            }

            @Override
            public void checkItem(int pos, int col, boolean checked, boolean byTimer) {
                // Only a checked item moves the adapter's selection; unchecking is ignored.
                if (checked) {
                    channelsAdapter.setSelectedPos(pos);
                    renderChannelsPosition();
                }
            }

            @Override
            public void showFastScroll(boolean show, double delta) {
                if (channelsScrollIndicatorV == null) {
                    return;
                }
                channelsScrollIndicatorV.render(true, delta, LiveScrollIndicator.visibleFraction(channelsRv));
            }

            @Override
            public void navigateFastCursor(double delta, boolean castToPage) {
            }

            @Override
            public void setItemsUpDownPos(int channelUpPos, int channelDownPos) {
            }

            @Override
            public void startScrolling() {
            }

            @Override
            public void stopScrolling() {
            }

            @Override
            public void leftDown() {
            }
        });
    }

    private void openChannels() {
        // The activity may take the tap to toggle its tablet live list instead.
        android.app.Activity act = getActivity();
        if (act instanceof com.velmevik.ui.activities.main.MainActivity
                && ((com.velmevik.ui.activities.main.MainActivity) act).toggleTabletLiveList()) {
            return;
        }
        openChannels(false);
    }

    private void openAllChannels() {
        // Always open on the full catalogue, not the category last applied.
        ChannelsManager.shared().getChannelsByGroup("\u0412\u0441\u0435 \u043a\u0430\u043d\u0430\u043b\u044b");
        openChannels(false);
    }

    /**
     * A history panel is used only when history is requested and the recent list is not empty.
     * Otherwise it falls back to the current group's channels.
     */
    private void openChannels(boolean history) {
        // The panel is marked open and its layer pushed before the chrome is shown, so showChrome
        // sees panel 6.
        panel = 6;
        syncPanelScrim();
        pushLayer(2);
        List<ChannelItem> historyRows = history ? ChannelHistory.recent() : null;
        channelsPanelHistory = historyRows != null && !historyRows.isEmpty();
        showChrome();
        positionChrome();
        hideBadge();

        // The menu and option panels are hidden because only one panel shows at a time.
        menuLl.setVisibility(View.GONE);
        optionLl.setVisibility(View.GONE);

        List<ChannelItem> list = channelsPanelHistory
                ? historyRows : ChannelsManager.shared().getCurrentChannels();
        channelsAdapter.setItems(list);
        channelsAdapter.setCurrentId(channel == null ? -1 : channel.getId());

        // In history mode focus goes to the playing channel's row. Otherwise it uses the manager's
        // current position, then the channel's position by id if that is negative.
        int focusPos = channelsPanelHistory
                ? indexOfChannel(list, channel)
                : ChannelsManager.shared().getCurrentPos();
        if (!channelsPanelHistory && focusPos < 0 && channel != null) {
            focusPos = ChannelsManager.shared().getChannelPosById(channel.getId());
        }
        // Negative positions clamp to 0, so an unknown channel or an empty list starts at the
        // first row.
        channelsAdapter.setSelectedPos(Math.max(0, focusPos));
        channelsAdapter.notifyDataSetChanged();
        channelsRv.setCheckedPos(Math.max(0, focusPos));

        sizeChannelsPanel(list.size());
        positionChannelsPanel();
        String panelTitle = getStringUI(channelsPanelHistory
                ? R.string.anyplayer2_player_channels_history_title
                : R.string.anyplayer2_player_channels_title);
        if (!channelsPanelHistory) {
            panelTitle = Utils.getString(getStringUI(R.string.anyplayer2_player_channels_title_with_group),
                    panelTitle, ChannelsManager.shared().currentGroupTitle());
        }
        channelsTitleTv.setText(panelTitle);
        renderChannelsPanel();
        channelsLl.setVisibility(View.VISIBLE);

        scrollChannelIntoView();

        shiftClock();

        // Posted so the panel size is checked after this layout pass has measured the rows.
        channelsRv.post(this::checkChannelsPanelSize);
    }

    /**
     * Matches by id and returns the first match. Returns 0, not -1, when wanted is null or not in
     * the list.
     */
    private int indexOfChannel(List<ChannelItem> list, ChannelItem wanted) {
        if (wanted == null) {
            return 0;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == wanted.getId()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Height is rows times the row stride plus the panel chrome, capped at panelCeiling by
     * PanelHeightPolicy. The list frame gets its share, and the outer panel gets the full height.
     */
    private void sizeChannelsPanel(int rows) {
        if (channelsLl == null || channelsListFrame == null) {
            return;
        }
        int stride = channelsRowStride();
        PanelHeightPolicy.Size size = PanelHeightPolicy.measure(
                rows, stride, panelChrome(channelsLl, channelsListFrame), panelCeiling());

        // Re-layout the list frame only when its height actually changes.
        ViewGroup.LayoutParams listLp = channelsListFrame.getLayoutParams();
        int listH = PanelHeightPolicy.listHeight(size, stride);
        if (listLp.height != listH) {
            listLp.height = listH;
            channelsListFrame.setLayoutParams(listLp);
        }
        applyPanelHeight(channelsLl, size.height);
    }

}
