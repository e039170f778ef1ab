package com.velmevik.ui.activities.main.playlist;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.source.TrackGroupArray;

import butterknife.BindView;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.CaptionsAnswer;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.player.StreamStatisticsFormat;
import com.velmevik.main.player.TextTrackPolicy;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.MainActivity;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.MobilePlayerTouchLayer;
import com.velmevik.ui.mobile.live.MobileLivePlayerSheet;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

// This file is an excerpt of VideoFragment. It covers the player option and statistics
// panels: building the option lists, the stats timer, and laying out option rows.
// Members used here but declared elsewhere in the class:
//   private boolean mobileTouchUi()
//   private void setPhoneRowHeight(View row, int heightDp, int gapDp)
//   private void scaleText(TextView view, int dimenResId)
//   private void backToMenu()
//   private boolean sheetPanels()
//   private void showOptionsSheet(int which)
//   private List<MobileLivePlayerSheet.Row> statsRows()
//   private void renderMenu()
//   private void renderMenu(boolean scrollIntoView)
//   private void openOptions(int which)
//   private void renderOptions(boolean scrollIntoView)
//   private String audioTrackName(Format format, int index)
//   private String audioTrackHint(Format format)
//   private String codecName(String mime)
//   private String languageName(String language)
//   private void bindOptionsPointer()
//   private int color(int colorResId)
//   private int dp(float value)
public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {

    @BindView(R.id.optionRowsLl_VideoFrag)
    LinearLayout optionRowsLl;
    @BindView(R.id.optionLl_VideoFrag)
    LinearLayout optionLl;
    @BindView(R.id.optionEmptyTv_VideoFrag)
    TextView optionEmptyTv;
    @BindView(R.id.optionSv_VideoFrag)
    ScrollView optionSv;

    private static final int PANEL_AUDIO = 2;
    private static final int PANEL_CAPTIONS = 8;
    private static final int PANEL_STATS = 5;

    private static final int STATS_BLOCK_FIRST = 0;
    private static final int STATS_BLOCK_SECOND = 4;
    private static final int STATS_BLOCK_THIRD = 8;
    private static final int STATS_BLOCK_END = 12;

    private boolean mobileLandscape;
    private MobileLivePlayerSheet mobileSheet;
    private int panel = 0;
    private int optionIndex;
    private final List<PlayerOption> options = new ArrayList<>();
    private final List<View> optionRows = new ArrayList<>();
    Timer timerStats;

    APPlayerImpl player;


    private static final class PlayerOption {
        /**
         * Zero means the option belongs to no section. Only stats rows set a section string id.
         */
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

    private void setMainStatusOverlaySuppressed(boolean suppressed) {
        Activity activity = getActivity();
        // Does nothing unless the fragment is hosted by MainActivity.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setStatusOverlaySuppressed(suppressed);
        }
    }

    private float optionExitDistance() {
        if (optionLl == null) return 0;
        ViewGroup.LayoutParams params = optionLl.getLayoutParams();
        // Prefers a fixed width from the layout params, and uses the measured width when the width
        // is wrap or match.
        int width = params != null && params.width > 0 ? params.width : optionLl.getWidth();
        // Scale is taken as at least 1 so a shrunk panel still slides fully out. The dp(52) adds
        // extra travel. A 300 px panel at scale 1.2 moves 360 px plus dp(52).
        return width * Math.max(1f, optionLl.getScaleX()) + dp(52);
    }

    private int selectedOptionIndex() {
        for (int i = 0; i < options.size(); ++i) {
            // Returns the first selected option. With none selected, as in the stats list, it
            // falls back to 0.
            if (options.get(i).selected) return i;
        }
        return 0;
    }


    /**
     * This method does not clear options, so the list must be emptied before it is called.
     */
    private void buildAudioOptions() {
        if (player == null || player.getPlayer() == null || player.getPlayer().playerExo == null) return;
        TrackGroupArray groups = player.getPlayer().playerExo.getCurrentTrackGroups();
        int selected = player.getSelectedAudioTrack();
        int labelIndex = 0;
        // labelIndex counts only the audio groups, so the value stored per option is the position
        // among audio tracks, not the group index. For groups [video, audio, audio] the options
        // get 0 and 1. That position is what is compared with getSelectedAudioTrack and passed to
        // setAudioTrack.
        for (int group = 0; group < groups.length; ++group) {
            // Only the first format of each group decides whether the group is audio.
            Format format = groups.get(group).getFormat(0);
            if (format.sampleMimeType == null || !format.sampleMimeType.contains("audio")) continue;
            int track = labelIndex;
            options.add(new PlayerOption(audioTrackName(format, labelIndex), audioTrackHint(format), labelIndex == selected, () -> {
                if (player != null) player.setAudioTrack(track);
            }));
            ++labelIndex;
        }
    }

    private void buildCaptionsOptions() {
        if (player == null) return;
        List<Format> tracks = player.getTextTrackFormats();
        int selected = player.getSelectedTextTrack();
        // Off is always the first option and maps to text track -1. Real track i therefore appears
        // at option position i + 1.
        options.add(new PlayerOption(getStringUI(R.string.anyplayer2_player_captions_off), getStringUI(R.string.anyplayer2_player_captions_off_hint), selected == -1, () -> {
            if (player != null) player.setTextTrack(-1);
        }));
        for (int i = 0; i < tracks.size(); ++i) {
            // Copy of the loop variable, because the lambda needs an effectively final value.
            int track = i;
            options.add(new PlayerOption(captionsTrackName(tracks.get(i), i), captionsTrackHint(tracks.get(i)), i == selected, () -> {
                if (player != null) player.setTextTrack(track);
            }));
        }
    }

    /**
     * Открывает панель субтитров, только если у видео есть текстовые дорожки.
     * Иначе показывает ответ «титров нет».
     */
    private void openCaptions() {
        int trackCount = player == null ? 0 : player.getTextTrackFormats().size();
        // With no player, the count is 0. TextTrackPolicy decides whether the panel opens.
        if (!TextTrackPolicy.opens(trackCount)) {
            L.log("Video", "openCaptions(): текстовых дорожек нет", "Video frag");
            CaptionsAnswer.noTracks();
            return;
        }
        openOptions(PANEL_CAPTIONS);
    }

    private String currentCaptionsName() {
        if (player == null) return getStringUI(R.string.anyplayer2_player_captions_off);
        int selected = player.getSelectedTextTrack();
        if (selected == -1) return getStringUI(R.string.anyplayer2_player_captions_off);
        List<Format> tracks = player.getTextTrackFormats();
        // A selected index past the end of the current track list is shown as off instead of
        // throwing.
        if (selected >= tracks.size()) return getStringUI(R.string.anyplayer2_player_captions_off);
        return captionsTrackName(tracks.get(selected), selected);
    }

    private String captionsTrackName(Format format, int index) {
        String language = languageName(format.language);
        if (!isEmpty(language)) return language;
        // Numbering for people starts at 1, so track index 0 is shown as 1.
        return Utils.getString(getStringUI(R.string.anyplayer2_player_captions_unnamed), index + 1);
    }

    private String captionsTrackHint(Format format) {
        String codec = codecName(format.sampleMimeType);
        return isEmpty(codec) ? "" : codec;
    }

    private void buildScaleOptions() {
        int selected = currentDisplayMode();
        options.add(new PlayerOption(getStringUI(R.string.anyplayer2_vodplayer_scale_fit), getStringUI(R.string.anyplayer2_vodplayer_scale_fit_hint), selected == 0, () -> setDisplayMode(0)));
        options.add(new PlayerOption(getStringUI(R.string.anyplayer2_vodplayer_scale_zoom), getStringUI(R.string.anyplayer2_vodplayer_scale_zoom_hint), selected == 1, () -> setDisplayMode(1)));
        options.add(new PlayerOption(getStringUI(R.string.anyplayer2_vodplayer_scale_fill), getStringUI(R.string.anyplayer2_vodplayer_scale_fill_hint), selected == 2, () -> setDisplayMode(2)));
    }

    private void buildStatsOptions() {
        options.clear();
        if (player == null) return;
        Format video = player.getCurrentVideoFormat();
        Format audio = player.getCurrentAudioFormat();
        // The order of these twelve calls is the layout contract. Indices 0-3 are video, 4-7 audio
        // and 8-11 network. The tablet layout splits by those indices, with the network stats
        // split at 10, so reordering calls moves values into the wrong column.
        addStat(R.string.anyplayer2_player_stats_video, R.string.anyplayer2_player_stats_codec, codecName(video));
        addStat(R.string.anyplayer2_player_stats_video, R.string.blocks_decoded, String.valueOf(player.decodedVideoOutputBufferCount()));
        addStat(R.string.anyplayer2_player_stats_video, R.string.frames_shown, String.valueOf(player.renderedVideoOutputBufferCount()));
        addStat(R.string.anyplayer2_player_stats_video, R.string.frames_lost, String.valueOf(player.getDroppedVideoFrames()));
        addStat(R.string.anyplayer2_player_stats_audio, R.string.anyplayer2_player_stats_codec, codecName(audio));
        addStat(R.string.anyplayer2_player_stats_audio, R.string.anyplayer2_player_stats_channels, audioChannels(audio));
        addStat(R.string.anyplayer2_player_stats_audio, R.string.anyplayer2_player_stats_audio_played, String.valueOf(player.renderedAudioOutputBufferCount()));
        addStat(R.string.anyplayer2_player_stats_audio, R.string.lost_buffers, String.valueOf(player.getLostAudioBufferCount()));
        addStat(R.string.anyplayer2_player_stats_network, R.string.anyplayer2_player_stats_period, StreamStatisticsFormat.elapsed(player.getStatisticsElapsedMs()));
        // Shows a dash until some bytes have been read.
        addStat(R.string.anyplayer2_player_stats_network, R.string.read, player.getReadBytes() > 0 ? Utils.getSizeFromBytes(player.getReadBytes()) : statsDash());
        addStat(R.string.anyplayer2_player_stats_network, R.string.anyplayer2_player_stats_input_bitrate, formatStatsMbps(player.getDemuxBitrate()));
        addStat(R.string.anyplayer2_player_stats_network, R.string.stream_bitrate, formatStatsMbps(player.getInputBitrate()));
    }

    private String statsDash() {
        return getStringUI(R.string.anyplayer2_player_stats_dash);
    }

    private String codecName(Format format) {
        if (format == null) return statsDash();
        String codec = StreamStatisticsFormat.codecName(format.sampleMimeType);
        // Falls back to the raw codecs string when the MIME type gives no name.
        if (isEmpty(codec) && !isEmpty(format.codecs)) codec = format.codecs;
        return isEmpty(codec) ? statsDash() : codec;
    }

    private String audioChannels(Format format) {
        // channelCount is 0 or negative when the count is not known, and then a dash is shown.
        if (format == null || format.channelCount <= 0) return statsDash();
        int channels = format.channelCount;
        if (channels == 1) return String.format(getStringUI(R.string.anyplayer2_player_stats_channels_mono), channels);
        if (channels == 2) return String.format(getStringUI(R.string.anyplayer2_player_stats_channels_stereo), channels);
        if (channels == 6) return "6 (5.1)";
        if (channels == 8) return "8 (7.1)";
        return String.valueOf(channels);
    }

    private String formatStatsMbps(float kbps) {
        // A bitrate of 0 or below shows a dash instead of "0.0".
        if (kbps <= 0f) return statsDash();
        // Locale.ENGLISH keeps the decimal point as "." on every device locale.
        String value = String.format(Locale.ENGLISH, "%.1f", StreamStatisticsFormat.megabitsPerSecond(kbps));
        return Utils.getString(getStringUI(R.string.anyplayer2_player_mbps), value);
    }

    /** Добавляет строку статистики «метка — значение» в секцию sectionResId. */
    private void addStat(int sectionResId, int labelResId, String hint) {
        // Stats rows are display-only. They are never selected, and applying them does nothing.
        options.add(new PlayerOption(sectionResId, getStringUI(labelResId), hint, false, () -> {
        }));
    }

    /**
     * Stopping any running timer first keeps a single timer alive. synchronized guards timerStats
     * between this method and stopStatsTimer.
     */
    private synchronized void startStatsTimer() {
        stopStatsTimer();
        timerStats = new Timer();
        timerStats.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // The timer thread can outlive the fragment's attachment. With no activity, the
                // tick is dropped, and all UI work is posted to the UI thread.
                if (activity == null) return;
                activity.runOnUiThread(() -> onStatsTick());
            }
        }, 1000L, 1000L);
    }

    private void onStatsTick() {
        // The timer keeps running after leaving the stats panel, so ticks on other panels do
        // nothing.
        if (panel != PANEL_STATS) return;
        buildStatsOptions();
        if (sheetPanels()) {
            // If the sheet cannot update its rows in place, it is reopened on the stats panel.
            if (!mobileSheet.updateStats(statsRows())) showOptionsSheet(PANEL_STATS);
            return;
        }
        // Rows are rebuilt only when the number of stats changes, for example when the player goes
        // away and the list drops to zero. Otherwise only the hint texts are updated in place,
        // which relies on optionRows holding one row per option, in the same order. Section
        // headers are never added to optionRows.
        if (options.size() != optionRows.size()) {
            inflateOptionRows();
            renderOptions();
            return;
        }
        for (int i = 0; i < optionRows.size(); ++i) {
            TextView hint = optionRows.get(i).findViewById(R.id.hintTv_AnyPlayer2PlayerOption);
            hint.setText(options.get(i).hint);
        }
    }

    private synchronized void stopStatsTimer() {
        if (timerStats == null) return;
        timerStats.cancel();
        timerStats = null;
    }

    private String scaleName(int mode) {
        // Unknown modes are named as fit, which matches the default of 0 in currentDisplayMode.
        if (mode == 1) return getStringUI(R.string.anyplayer2_vodplayer_scale_zoom);
        if (mode == 2) return getStringUI(R.string.anyplayer2_vodplayer_scale_fill);
        return getStringUI(R.string.anyplayer2_vodplayer_scale_fit);
    }

    private int currentDisplayMode() {
        // Without a player, the mode reads as 0.
        return player != null && player.getPlayer() != null ? player.getDisplayMode() : 0;
    }

    private void setDisplayMode(int mode) {
        if (player == null) return;
        player.setCurrentChannelDisplayMode(mode);
    }

    public void refreshDisplayModeIfNeeded() {
        if (player == null) return;
        player.applyResolvedDisplayMode();
        // The menu is redrawn only when panel is 1.
        if (panel == 1) renderMenu();
    }

    private void inflateOptionRows() {
        optionRows.clear();
        optionRowsLl.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (panel == PANEL_STATS) {
            inflateStatsRows(inflater);
        } else {
            // Опции — строки одна под другой.
            optionRowsLl.setOrientation(LinearLayout.VERTICAL);
            for (PlayerOption option : options) {
                View row = inflater.inflate(R.layout.item_anyplayer2_player_option, optionRowsLl, false);
                bindOptionRow(row, option);
                optionRowsLl.addView(row);
                optionRows.add(row);
            }
        }
        // Телефон: строки выбираются касанием.
        bindMobileOptionRows();
        bindOptionsPointer();

        // Any panel that has options keeps the scroll view visible. For audio, a single track
        // already counts as empty, so the empty message shows under that one row.
        boolean empty = options.size() < 2;
        optionSv.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);
        optionEmptyTv.setVisibility(panel == PANEL_AUDIO && empty ? View.VISIBLE : View.GONE);
        optionEmptyTv.setText(getStringUI(R.string.anyplayer2_vodplayer_audio_empty));
    }

    /** Ландшафтный телефонный раздел статистики: строка «МЕТКА  значение» в одну линию. */
    private void layOutStatsRowInOneLine(View row) {
        View label = row.findViewById(R.id.labelTv_AnyPlayer2PlayerOption);
        View hint = row.findViewById(R.id.hintTv_AnyPlayer2PlayerOption);
        // The casts below need a LinearLayout parent, so other row layouts keep their default
        // arrangement.
        if (!(label.getParent() instanceof LinearLayout)) return;
        LinearLayout texts = (LinearLayout) label.getParent();
        texts.setOrientation(LinearLayout.HORIZONTAL);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) label.getLayoutParams();
        // Zero width with weight 1 lets the label take the remaining space and pushes the value to
        // the end.
        labelParams.width = 0;
        labelParams.weight = 1f;
        label.setLayoutParams(labelParams);
        LinearLayout.LayoutParams hintParams = (LinearLayout.LayoutParams) hint.getLayoutParams();
        hintParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        hintParams.topMargin = 0;
        hintParams.setMarginStart(dp(8));
        hint.setLayoutParams(hintParams);
    }

    /**
     * Телефонные ряды опций: касание выбирает пункт и возвращает в меню.
     * Панели статистики не касается.
     */
    private void bindMobileOptionRows() {
        // Stats rows are never made clickable.
        if (!MobilePlayerTouchLayer.rows(mobileTouchUi()) || panel == PANEL_STATS) return;
        for (int i = 0; i < optionRows.size(); ++i) {
            final int index = i;
            View row = optionRows.get(i);
            // Every row after the first gets a 4 dp gap above it.
            setPhoneRowHeight(row, 46, i == 0 ? 0 : 4);
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(v -> {
                // The touch mode is checked again at click time, and the index is bounds-checked
                // because the options may have been rebuilt shorter since binding.
                if (!MobilePlayerTouchLayer.rows(mobileTouchUi()) || index >= options.size()) return;
                // The selection is drawn before the option is applied and before returning to the
                // menu.
                optionIndex = index;
                renderOptions(false);
                options.get(index).apply.run();
                backToMenu();
            });
        }
    }

    /**
     * Раскладка статистики: телефон — одна колонка с заголовками секций;
     * планшет — видео и звук рядом, под ними «Сеть» в две колонки.
     */
    private void inflateStatsRows(LayoutInflater inflater) {
        if (mobileTouchUi()) {
            optionRowsLl.setOrientation(LinearLayout.VERTICAL);
            LinearLayout table = newStatsColumn(false);
            optionRowsLl.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Block starts at 0, and every stats row carries a non-zero section string id, so the
            // first row always gets a header. After that, a header is added each time the section
            // changes.
            int block = STATS_BLOCK_FIRST;
            for (PlayerOption option : options) {
                if (option.sectionResId != block) {
                    table.addView(newStatsSectionHeader(option.sectionResId));
                    block = option.sectionResId;
                }
                View row = inflater.inflate(R.layout.item_anyplayer2_player_option, table, false);
                bindOptionRow(row, option);
                row.setPaddingRelative(dp(12), dp(6), dp(12), dp(6));
                table.addView(row);
                if (mobileLandscape) {
                    layOutStatsRowInOneLine(row);
                    // В ландшафте высота дорога — строки плотнее.
                    setPhoneRowHeight(row, 44, 0);
                }
                optionRows.add(row);
            }
            // The phone layout ends here. The network header and columns below are built only for
            // tablets, because the phone list already includes network rows under their own
            // header.
            return;
        } else {
            optionRowsLl.setOrientation(LinearLayout.VERTICAL);
            LinearLayout video = new LinearLayout(requireContext());
            video.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout videoLeft = newStatsColumn(false);
            LinearLayout videoRight = newStatsColumn(false);
            video.addView(videoLeft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            rightParams.setMarginStart(dp(4));
            video.addView(videoRight, rightParams);
            optionRowsLl.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            videoLeft.addView(newStatsSectionHeader(R.string.anyplayer2_player_stats_video));
            addStatsRows(inflater, videoLeft, STATS_BLOCK_FIRST, STATS_BLOCK_SECOND);
            videoRight.addView(newStatsSectionHeader(R.string.anyplayer2_player_stats_audio));
            addStatsRows(inflater, videoRight, STATS_BLOCK_SECOND, STATS_BLOCK_THIRD);
            View sectionSpacer = new View(requireContext());
            sectionSpacer.setBackgroundColor(color(R.color.anyplayer2_outline));
            // A 1 dp outline-colored line separates the video and audio block from the network
            // block.
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            spacerParams.setMargins(dp(9), dp(7), dp(9), dp(3));
            optionRowsLl.addView(sectionSpacer, spacerParams);
        }
        TextView networkHeader = newStatsSectionHeader(R.string.anyplayer2_player_stats_network);
        networkHeader.setGravity(Gravity.CENTER);
        optionRowsLl.addView(networkHeader);
        LinearLayout network = new LinearLayout(requireContext());
        network.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout networkLeft = newStatsColumn(false);
        LinearLayout networkRight = newStatsColumn(false);
        network.addView(networkLeft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams networkRightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        networkRightParams.setMarginStart(dp(4));
        network.addView(networkRight, networkRightParams);
        optionRowsLl.addView(network, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Network stats 8 and 9 go in the left column and 10 and 11 in the right.
        addStatsRows(inflater, networkLeft, STATS_BLOCK_THIRD, 10);
        addStatsRows(inflater, networkRight, 10, STATS_BLOCK_END);
    }

    private void addStatsRows(LayoutInflater inflater, LinearLayout parent, int startInclusive, int endExclusive) {
        // Stops at options.size(), so a shorter stats list leaves columns short instead of
        // throwing.
        for (int i = startInclusive; i < endExclusive && i < options.size(); ++i) {
            PlayerOption option = options.get(i);
            View row = inflater.inflate(R.layout.item_anyplayer2_player_option, parent, false);
            bindOptionRow(row, option);
            row.setPaddingRelative(dp(9), dp(4), dp(9), dp(4));
            TextView hint = row.findViewById(R.id.hintTv_AnyPlayer2PlayerOption);
            ViewGroup.MarginLayoutParams hintParams = (ViewGroup.MarginLayoutParams) hint.getLayoutParams();
            hintParams.topMargin = dp(1);
            hint.setLayoutParams(hintParams);
            parent.addView(row);
            optionRows.add(row);
        }
    }

    // Вертикальная колонка статистики, прижатая к верху и к началу или концу строки.
    private LinearLayout newStatsColumn(boolean right) {
        LinearLayout column = new LinearLayout(requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        // Columns keep their rows at the top so unequal columns line up from the top.
        column.setGravity(right ? Gravity.END | Gravity.TOP : Gravity.START | Gravity.TOP);
        return column;
    }

    private TextView newStatsSectionHeader(int titleResId) {
        TextView header = new TextView(requireContext());
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPaddingRelative(dp(9), dp(3), dp(9), dp(1));
        header.setText(getStringUI(titleResId));
        header.setTextColor(AnyPlayer2Theme.accent());
        header.setTypeface(AnyPlayer2Theme.typeface(requireContext()), Typeface.BOLD);
        header.setIncludeFontPadding(false);
        header.setLetterSpacing(0.06f);
        scaleText(header, R.dimen.anyplayer2_ts_caption_small);
        return header;
    }

    private void bindOptionRow(View row, PlayerOption option) {
        TextView label = row.findViewById(R.id.labelTv_AnyPlayer2PlayerOption);
        label.setText(option.label);
        TextView hint = row.findViewById(R.id.hintTv_AnyPlayer2PlayerOption);
        hint.setText(option.hint);
        // An empty hint is hidden so a label-only row takes no extra height.
        hint.setVisibility(isEmpty(option.hint) ? View.GONE : View.VISIBLE);
    }

    private void renderOptions() {
        renderOptions(true);
    }

}
