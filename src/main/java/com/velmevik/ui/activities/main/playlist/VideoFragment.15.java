package com.velmevik.ui.activities.main.playlist;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.main.player.PlayerMenuScrimPolicy;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.playlist.adapters.ChannelsPanelAdapter;
import com.velmevik.ui.controls.LiveScrollIndicator;
import com.velmevik.ui.controls.recycler.FastRecyclerView;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.live.MobileLandscapeChrome;
import com.velmevik.ui.mobile.live.TouchChromeMetrics;
import com.velmevik.ui.theme.AnyPlayer2Motion;
import com.velmevik.ui.theme.AnyPlayer2Theme;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener,
        PlaybackSurface, MobilePinGate {
    private final ChannelsPanelAdapter channelsAdapter = new ChannelsPanelAdapter(IPTVApplication.getAppContext());

    private int panel = 0;

    private int channelsRowStride = 0;

    private boolean panelOpening;

    private ValueAnimator panelHeightAnimator;

    private boolean mobileLandscape;

    private boolean mobilePortrait;

    private boolean mobileTablet;

    boolean channelsPanelHistory;

    @BindView(R.id.rootCl_VideoFrag)
    ConstraintLayout rootCl;

    @BindView(R.id.panelScrimV)
    View panelScrimV;

    @BindView(R.id.menuLl_VideoFrag)
    LinearLayout menuLl;

    @BindView(R.id.optionLl_VideoFrag)
    LinearLayout optionLl;

    @BindView(R.id.confirmLl_VideoFrag)
    LinearLayout confirmLl;

    @BindView(R.id.mobileInfoLl_VideoFrag)
    LinearLayout mobileInfoLl;

    @BindView(R.id.channelsLl_VideoFrag)
    LinearLayout channelsLl;

    @BindView(R.id.channelsTitleTv_VideoFrag)
    TextView channelsTitleTv;

    @BindView(R.id.channelsPositionTv_VideoFrag)
    TextView channelsPositionTv;

    @BindView(R.id.channelsScrollIndicatorV_VideoFrag)
    LiveScrollIndicator channelsScrollIndicatorV;

    @BindView(R.id.channelsRv_VideoFrag)
    FastRecyclerView channelsRv;

    private void sizePanelToRows(ViewGroup panel, View rowsHost, ViewGroup rows) {
        // Nothing is sized unless the panel, the rows host and the rows all exist.
        if (panel == null || rowsHost == null || rows == null) return;
        PanelHeightPolicy.Size size = PanelHeightPolicy.measureRows(
                panelRowHeights(panel, rows), panelChrome(panel, rowsHost),
                panelCeiling());
        applyPanelHeight(panel, size.height);
    }

    private int[] panelRowHeights(ViewGroup panel, ViewGroup rows) {
        // Rows are measured at the exact content width with unbounded height, so each one reports
        // its natural height. Math.max(1, ...) keeps the spec positive before the panel has a
        // width.
        int width = panelWidth(panel) - panel.getPaddingStart() - panel.getPaddingEnd();
        rows.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int[] heights = new int[rows.getChildCount()];
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // GONE rows keep 0 in the array, so its length always equals the child count.
            if (row.getVisibility() == View.GONE) continue;
            int height = row.getMeasuredHeight();
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
                height += margins.topMargin + margins.bottomMargin;
            }
            heights[i] = height;
        }
        return heights;
    }

    private int panelWidth(ViewGroup panel) {
        // Width is taken first from the laid-out width, then from a fixed pixel width in the
        // layout params, then from the computed channels panel width. MATCH_PARENT, WRAP_CONTENT
        // and 0 do not count as fixed.
        if (panel.getWidth() > 0) return panel.getWidth();
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        if (lp != null && lp.width > 0) return lp.width;
        return channelsPanelWidth();
    }

    /**
     * Chrome is the panel padding, plus the margins of every visible child including the rows
     * host, plus the height of every visible child except the rows host.
     */
    private int panelChrome(ViewGroup panel, View rowsHost) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(1, panelWidth(panel) - panel.getPaddingStart() - panel.getPaddingEnd()),
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int chrome = panel.getPaddingTop() + panel.getPaddingBottom();
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            ViewGroup.LayoutParams childLp = child.getLayoutParams();
            if (childLp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) childLp;
                chrome += margins.topMargin + margins.bottomMargin;
            }
            // The rows host adds only its margins here, because its content height comes from the
            // measured rows.
            if (child == rowsHost) continue;
            // A fixed pixel height is used as it is, without measuring the child.
            if (childLp != null && childLp.height > 0) {
                chrome += childLp.height;
            } else {
                child.measure(widthSpec, heightSpec);
                chrome += child.getMeasuredHeight();
            }
        }
        return chrome;
    }

    /**
     * The ceiling is divided by the UI scale, which is floored at 0.5 so the ceiling at most
     * doubles. For example, a 1000 px frame, a 100 px top minimum and scale 1.5 give (1000 - 100)
     * / 1.5 = 600.
     */
    private int panelCeiling() {
        if (mobileLandscape) {
            return (int) (dp(landscapePanelCeilingDp())
                    / Math.max(0.5f, AnyPlayer2Theme.uiScale()));
        }
        int frame = rootCl == null ? 0 : rootCl.getHeight();
        int top = getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_top_min);
        // A missing or unlaid-out root gives a frame of 0, and the result clamps to 0 rather than
        // going negative.
        return Math.max(0, (int) ((frame - top) / Math.max(0.5f, AnyPlayer2Theme.uiScale())));
    }

    private void applyPanelHeight(View panel, int height) {
        // The opening flag is one-shot. It is read and cleared before any early return, so it
        // covers only the next height change, and a call with an unchanged height still uses it
        // up.
        boolean opening = panelOpening;
        panelOpening = false;
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        // Heights of zero or less are ignored, and so is a height equal to the current one.
        if (lp == null || height <= 0 || lp.height == height) return;
        // Any running slide is cancelled first so two animators never write the height at once.
        if (panelHeightAnimator != null) {
            panelHeightAnimator.cancel();
            panelHeightAnimator = null;
        }
        int from = lp.height;
        // Only a visible panel that already has a fixed pixel height is animated. A first open, a
        // hidden panel, or a starting height of zero, WRAP_CONTENT or MATCH_PARENT jumps straight
        // to the target.
        if (!opening && panel.getVisibility() == View.VISIBLE && from > 0) {
            panelHeightAnimator = AnyPlayer2Motion.slide(from, height, value -> {
                // Layout params are read again on every frame because the panel may have been
                // given new ones since the slide started.
                ViewGroup.LayoutParams step = panel.getLayoutParams();
                if (step == null) return;
                step.height = (int) value;
                panel.setLayoutParams(step);
            }, null, 220L);
            return;
        }
        lp.height = height;
        panel.setLayoutParams(lp);
    }

    /**
     * The stride is measured once and cached. Only checkChannelsPanelSize replaces it, using the
     * spacing actually seen on screen.
     */
    private int channelsRowStride() {
        if (channelsRowStride > 0) return channelsRowStride;
        // An off-screen holder, bound to item 0 when one exists, is measured at the panel width so
        // the stride reflects real row content and margins.
        ChannelsPanelAdapter.ViewHolder holder =
                (ChannelsPanelAdapter.ViewHolder) channelsAdapter.createViewHolder(channelsRv, 0);
        if (channelsAdapter.getItemCount() > 0) {
            channelsAdapter.bindViewHolder(holder, 0);
        }
        View row = holder.itemView;
        row.measure(
                View.MeasureSpec.makeMeasureSpec(channelsPanelWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int top = 0;
        int bottom = 0;
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
            top = margins.topMargin;
            bottom = margins.bottomMargin;
        }
        channelsRowStride = PanelHeightPolicy.rowStride(row.getMeasuredHeight(), top, bottom);
        // If the measured row gives no positive stride, the row height and gap dimensions are used
        // instead.
        if (channelsRowStride <= 0) {
            channelsRowStride = PanelHeightPolicy.rowStride(
                    getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_row_h), 0,
                    getResources().getDimensionPixelSize(R.dimen.anyplayer2_player_panel_row_gap));
        }
        return channelsRowStride;
    }

    //  Сверяем реальный шаг строки и при расхождении пересчитываем размер панели
    private void checkChannelsPanelSize() {
        // The real stride is the top-to-top distance of the first two children, so at least two
        // laid-out rows are needed.
        if (channelsRv.getChildCount() < 2) return;
        int stride = channelsRv.getChildAt(1).getTop() - channelsRv.getChildAt(0).getTop();
        // The panel is resized only on a positive mismatch, so repeated checks with the same
        // spacing do nothing.
        if (stride <= 0 || stride == channelsRowStride) return;
        L.log("Video", "checkChannelsPanelSize(): строка " + channelsRowStride + " -> " + stride,
                "Video frag");
        channelsRowStride = stride;
        sizeChannelsPanel(channelsAdapter.getItemCount());
    }

    // Панель каналов у начального края: не в портрете, открыта панель каналов и
    // выставлен channelsPanelHistory
    private boolean channelsPanelOnStart() {
        return !mobilePortrait && panel == 6 && channelsPanelHistory;
    }

    private void positionChannelsPanel() {
        if (channelsLl == null) return;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) channelsLl.getLayoutParams();
        if (mobilePortrait) {
            // телефон в portrait: на всю ширину с отступами
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.topMargin = getResources()
                    .getDimensionPixelSize(R.dimen.anyplayer2_player_panel_top);
            lp.bottomMargin = getResources()
                    .getDimensionPixelSize(R.dimen.anyplayer2_player_panel_bottom);
            lp.width = 0;
            // Width 0 with both start and end constrained stretches the panel between the 12 dp
            // margins. This matches the dp(24) subtracted in channelsPanelWidth.
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.setMarginStart(dp(12));
            lp.setMarginEnd(dp(12));
        } else if (mobileLandscape) {
            applyLandscapePanel(channelsLl, lp, channelsPanelOnStart());
        } else {
            int slot = getResources().getDimensionPixelSize(R.dimen.anyplayer2_live_slot_end);
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            lp.width = getResources().getDimensionPixelSize(R.dimen.anyplayer2_channel_panel_w);
            if (channelsPanelOnStart()) {
                lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                // The opposite side is unset so only one edge holds the panel. The end-anchored
                // branch and applyLandscapePanel follow the same pattern.
                lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                lp.setMarginStart(slot);
                lp.setMarginEnd(0);
            } else {
                lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
                lp.setMarginStart(0);
                lp.setMarginEnd(slot);
            }
        }
        channelsLl.setLayoutParams(lp);
    }

    private int channelsPanelWidth() {
        if (mobileLandscape) return dp(landscapePanelWidthDp());
        //  В портрете панель во всю ширину rootCl минус отступы
        if (mobilePortrait && rootCl != null && rootCl.getWidth() > 0) {
            return Math.max(1, rootCl.getWidth() - dp(24));
        }
        return getResources().getDimensionPixelSize(R.dimen.anyplayer2_channel_panel_w);
    }

    // Ландшафт: плашка сбоку у нижнего края со скруглёнными углами и отступом от кромки.
    private void applyLandscapePanel(View panel, ConstraintLayout.LayoutParams lp,
                                     boolean onStart) {
        int gutter = dp(12);
        lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
        lp.topMargin = 0;
        lp.bottomMargin = gutter;
        lp.width = dp(landscapePanelWidthDp());
        //  на телефоне высота плашки задаётся от высоты кадра
        if (!mobileTablet) {
            lp.height = dp(MobileLandscapeChrome.panelHeightDp(frameHeightDp()));
        }
        if (onStart) {
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            lp.setMarginStart(gutter);
            lp.setMarginEnd(0);
        } else {
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.setMarginStart(0);
            lp.setMarginEnd(gutter);
        }
        panel.setBackground(rounded(dp(14),
                AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1)), 0));
    }

    private int frameHeightDp() {
        int px = rootCl == null ? 0 : rootCl.getHeight();
        // 360 dp is the height used before rootCl is laid out.
        if (px <= 0) return 360;
        return Math.round(px / getResources().getDisplayMetrics().density);
    }

    private int frameWidthDp() {
        int px = rootCl == null ? 0 : rootCl.getWidth();
        // 800 dp is the width used before rootCl is laid out.
        if (px <= 0) return 800;
        return Math.round(px / getResources().getDisplayMetrics().density);
    }

    private boolean panelGrowsByRows() {
        // Never in portrait and always outside the mobile layouts. In landscape TouchChromeMetrics
        // decides by the tablet flag.
        return !mobilePortrait && (!mobileLandscape
                || TouchChromeMetrics.panelGrowsByRows(mobileTablet));
    }

    //  Все размеры плашек и полосы - из TouchChromeMetrics
    private int landscapeBarHeightDp() {
        return TouchChromeMetrics.barHeightDp(mobileTablet);
    }

    private int landscapePlateHeightDp() {
        return TouchChromeMetrics.plateHeightDp(mobileTablet);
    }

    private int landscapeBarWidthDp(boolean panelOpen) {
        return TouchChromeMetrics.barWidthDp(mobileTablet, barFrameWidthDp(), panelOpen);
    }

    private int barFrameWidthDp() {
        // This is the configuration screen width, not the rootCl width that frameWidthDp uses.
        return getResources().getConfiguration().screenWidthDp;
    }

    private int landscapeLogoWidthDp() {
        return TouchChromeMetrics.logoWidthDp(mobileTablet);
    }

    private int landscapeLogoHeightDp() {
        return TouchChromeMetrics.logoHeightDp(mobileTablet);
    }

    private int landscapePanelWidthDp() {
        return TouchChromeMetrics.panelWidthDp(mobileTablet);
    }

    private int landscapeMenuRowHeightDp() {
        return TouchChromeMetrics.menuRowHeightDp(mobileTablet);
    }

    private int landscapePanelCeilingDp() {
        return TouchChromeMetrics.panelCeilingDp(mobileTablet, frameHeightDp());
    }

    private void closeChannels() {
        channelsRv.stop();
        // panel is reset before syncPanelScrim, which reads it to decide whether the scrim stays
        // visible.
        panel = 0;
        releasePanelPointer();
        syncPanelScrim();
        positionChrome();
        removeLayer(2);
        channelsLl.setVisibility(View.GONE);
        shiftClock();
        showChrome();
    }

    // затемнение под открытой панелью, кроме панелей-шторок
    private void syncPanelScrim() {
        if (panelScrimV == null) return;
        boolean visible = PlayerMenuScrimPolicy.scrimVisible(panel != 0)
                && !panelIsSheet();
        panelScrimV.setVisibility(visible ? View.VISIBLE : View.GONE);
        syncPanelDismissOnTouch(visible);
        liftPanelsOverMobileLayer(visible);
    }

    // на телефоне тап по затемнению закрывает открытую панель
    private void syncPanelDismissOnTouch(boolean scrimVisible) {
        boolean touch = mobilePortrait || mobileLandscape;
        boolean closes = PlayerMenuScrimPolicy.scrimClosesOnTouch(scrimVisible, touch);
        panelScrimV.setClickable(closes);
        if (closes) {
            panelScrimV.setOnClickListener(v -> closeOpenPanel());
        } else {
            panelScrimV.setOnClickListener(null);
        }
        // When a scrim tap closes the panel, the panels themselves become clickable, so taps
        // inside them are consumed and do not reach the scrim below.
        View[] layers = {menuLl, optionLl, channelsLl, confirmLl};
        for (View layer : layers) {
            if (layer != null) layer.setClickable(closes);
        }
        if (mobileInfoLl != null) {
            mobileInfoLl.setAlpha(PlayerMenuScrimPolicy.contentAlpha(scrimVisible, touch));
        }
    }

    private void liftPanelsOverMobileLayer(boolean lifted) {
        if (!mobilePortrait) return;
        // In portrait only, a 1 dp translationZ draws the scrim and panels above the mobile layer
        // while the scrim shows. A value of 0 returns them to normal order.
        float z = lifted ? dp(1) : 0f;
        panelScrimV.setTranslationZ(z);
        if (menuLl != null) menuLl.setTranslationZ(z);
        if (optionLl != null) optionLl.setTranslationZ(z);
        if (channelsLl != null) channelsLl.setTranslationZ(z);
        if (confirmLl != null) confirmLl.setTranslationZ(z);
    }

    private void renderChannelsPanel() {
        if (channelsLl == null) return;
        Typeface typeface = AnyPlayer2Theme.typeface(requireContext());
        int panelFill = AnyPlayer2Theme.panelColor(color(R.color.anyplayer2_surface_1));
        // Portrait rounds all corners. Otherwise only the corners on the side facing away from the
        // anchoring edge are rounded.
        channelsLl.setBackground(mobilePortrait
                ? rounded(dp(14), panelFill, 0)
                : channelsPanelOnStart()
                ? roundedEnd(dp(14), panelFill)
                : roundedStart(dp(14), panelFill));
        channelsTitleTv.setTypeface(typeface, Typeface.BOLD);
        scaleText(channelsTitleTv, R.dimen.anyplayer2_ts_caption);
        channelsPositionTv.setTypeface(typeface, Typeface.BOLD);
        scaleText(channelsPositionTv, R.dimen.anyplayer2_ts_caption_small);
        renderChannelsPosition();
        renderArrowHints();
        applyPanelScale(channelsLl, channelsPanelOnStart() ? 0f : 1f, 1f);
    }

    //  Выбранный канал ставим на три строки ниже верха списка
    private void scrollChannelIntoView() {
        RecyclerView.LayoutManager manager = channelsRv.getLayoutManager();
        if (!(manager instanceof LinearLayoutManager)) return;
        // With a 48 px stride, the selected row lands 144 px below the top of the list.
        int row = channelsRowStride();
        int rows = 3;
        ((LinearLayoutManager) manager).scrollToPositionWithOffset(
                channelsAdapter.getSelectedPos(), row * rows);
    }

    // Вверх/вниз отдаём списку, влево/вправо листают страницами, OK запускает канал
    private boolean onChannelsKey(KeyEvent event) {
        // Up and down go to the list on both press and release. Every other key acts only on
        // release.
        int direction = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? 1
                : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0;
        if (direction != 0) {
            channelsRv.dispatchKeyEvent(event);
            return true;
        }
        channelsRv.releaseStandardDpadHold();
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                pageChannels(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pageChannels(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                playSelectedChannel();
                return true;
        }
        // Every key is reported as handled, so none falls through from here.
        return true;
    }

    //  Постранично: сколько строк видно целиком - страница, так
    //  стрелки влево/вправо листают экран за экраном, не по строке
    private void pageChannels(boolean forward) {
        int count = channelsAdapter.getItemCount();
        if (count <= 0) return;
        // The page size is the number of fully visible rows, or 1 when that is unknown. For
        // example, with 8 visible rows, paging forward from position 5 in a 10-item list targets
        // 13, which clamps to 9.
        int step = channelsPageSize();
        int target = channelsAdapter.getSelectedPos() + (forward ? step : -step);
        setChannelSelection(Math.max(0, Math.min(count - 1, target)));
    }

    private int channelsPageSize() {
        RecyclerView.LayoutManager manager = channelsRv.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            LinearLayoutManager linear = (LinearLayoutManager) manager;
            int first = linear.findFirstCompletelyVisibleItemPosition();
            int last = linear.findLastCompletelyVisibleItemPosition();
            if (first != RecyclerView.NO_POSITION && last >= first) return last - first + 1;
        }
        return 1;
    }

    // перерисовываем только старую и новую строку; прокрутка по реальному шагу строки
    private void setChannelSelection(int pos) {
        if (pos < 0 || pos >= channelsAdapter.getItemCount()) return;
        int old = channelsAdapter.getSelectedPos();
        if (pos == old) return;
        channelsAdapter.setSelectedPos(pos);
        renderChannelsPosition();
        channelsRv.setCheckedPos(pos);
        // The old and new rows are both notified with the same payload, and other rows are left
        // alone.
        channelsAdapter.notifyItemChanged(old, "fast_recycler_standard_dpad_selection");
        channelsAdapter.notifyItemChanged(pos, "fast_recycler_standard_dpad_selection");
        // The running scroll stops first so the distance counts from where the list stands. For
        // example, moving 3 rows with a 48 px stride scrolls 144 px over 320 ms.
        channelsRv.stopScroll();
        channelsRv.smoothScrollBy(0, (pos - old) * channelsRowStride(),
                null, 320);
    }

    /**
     * Position text and the side scroll indicator of the channels panel:
     * the indicator shows where the selected channel sits in the list and
     * how much of the list is visible.
     */
    private void renderChannelsPosition() {
        if (channelsPositionTv == null) return;
        int count = channelsAdapter.getItemCount();
        // Position is 1-based, and an empty list shows 0 and 0.
        int pos = count == 0 ? 0 : channelsAdapter.getSelectedPos() + 1;
        channelsPositionTv.setText(Utils.getString(
                getStringUI(R.string.anyplayer2_player_channels_position), pos, count));
        if (channelsScrollIndicatorV != null) {
            // The offset runs from 0 for the first channel to 1 for the last, so the 3rd of 5
            // gives 2 / 4 = 0.5. With one channel or none it stays 0.
            double offset = count <= 1 ? 0.0 : (double) (pos - 1) / (count - 1);
            channelsScrollIndicatorV.render(
                    true, offset, LiveScrollIndicator.visibleFraction(channelsRv));
        }
    }

}
