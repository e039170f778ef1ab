package com.velmevik.ui.activities.main.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Utils;
import com.velmevik.main.access.FavoriteToggle;
import com.velmevik.main.access.FavoriteTogglePolicy;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.managers.AppStatusManager;
import com.velmevik.main.managers.ChannelHistory;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.main.player.APPlayerImpl;
import com.velmevik.main.player.PlaybackCenterKind;
import com.velmevik.main.player.PlaybackCenterState;
import com.velmevik.main.player.PlaybackSurface;
import com.velmevik.ui.activities.base.BaseFragment;
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment;
import com.velmevik.ui.activities.main.playlist.adapters.ChannelsPanelAdapter;
import com.velmevik.ui.activities.main.playlist.channels.ChannelsListFragment;
import com.velmevik.ui.activities.main.playlist.channels.ChannelsTableFragment;
import com.velmevik.ui.activities.main.playlist.channels.base.ChannelsBaseFragment;
import com.velmevik.ui.controls.ChannelNumberEntryView;
import com.velmevik.ui.mobile.MobilePinGate;
import com.velmevik.ui.mobile.MobileUi;
import com.velmevik.ui.mobile.live.MobileLiveEntryPolicy;
import com.velmevik.ui.mobile.live.MobileLiveHandoff;
import com.velmevik.ui.remote.RemoteKeyPolicy;
import com.velmevik.ui.remote.RemoteOverlayPolicy;
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseFragment implements AnyPlayer2Theme.Listener, PlaybackSurface, MobilePinGate {

    BroadcastReceiver stopPlayerBroadcastReceiver;
    BroadcastReceiver resumePlayerBroadcastReceiver;
    BroadcastReceiver pausePlayerBroadcastReceiver;
    BroadcastReceiver destroyPlayerBroadcastReceiver;
    
    @BindView(R.id.channelNumberEntryV_VideoFrag)   ChannelNumberEntryView channelNumberEntryV;

    APPlayerImpl player = null;
    int activeUI;
    boolean archiveExist;
    boolean channelsPanelHistory;


    private final ChannelsPanelAdapter channelsAdapter =
            new ChannelsPanelAdapter(IPTVApplication.getAppContext());
    private int panel = 0;
    private final List<Integer> openedLayers = new ArrayList<>();
    private boolean menuLeaving = false;
    private boolean chromeVisible = false;
    private boolean optionsOpenedByRemote;
    private boolean settingsOpenedByRemote;


    /**
     * Unregisters first, so calling this again never leaves a second copy of any receiver attached
     * to the same action.
     */
    private void registerPlayerBroadcasts() {
        unregisterPlayerBroadcasts();


        stopPlayerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Order matters: pause, then stop, then release, so each step runs on a player
                // that is still there.
                onPause();
                onStopPlayer();
                onReleasePlayer();
            }
        };

        resumePlayerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-init runs before onResume, so resuming acts on the newly built player.
                onReInitPlayer();
                onResume();
            }
        };

        pausePlayerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPause();
            }
        };

        destroyPlayerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReleasePlayer();
            }
        };

        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).registerReceiver(stopPlayerBroadcastReceiver, new IntentFilter("onStopPlayer"));
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).registerReceiver(resumePlayerBroadcastReceiver, new IntentFilter("onResumePlayer"));
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).registerReceiver(pausePlayerBroadcastReceiver, new IntentFilter("onPausePlayer"));
        LocalBroadcastManager.getInstance(IPTVApplication.getAppContext()).registerReceiver(destroyPlayerBroadcastReceiver, new IntentFilter("onDestroyPlayer"));
    }

    /**
     * Null receivers are skipped and the fields are cleared afterwards, so a second call does
     * nothing.
     */
    private void unregisterPlayerBroadcasts() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(IPTVApplication.getAppContext());
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{
                stopPlayerBroadcastReceiver,
                resumePlayerBroadcastReceiver,
                pausePlayerBroadcastReceiver,
                destroyPlayerBroadcastReceiver}) {
            if (receiver != null) lbm.unregisterReceiver(receiver);
        }
        stopPlayerBroadcastReceiver = null;
        resumePlayerBroadcastReceiver = null;
        pausePlayerBroadcastReceiver = null;
        destroyPlayerBroadcastReceiver = null;
    }



    private void releasePlayer() {
        if (player == null) {
            return;
        }
        // Only the session and the callback are dropped here; the player field itself stays set.
        player.closePlaybackSession("VideoFragment.releasePlayer()");
        player.setCallback(null);
    }

    private void showChannels() {
        // On a phone layer where the policy says BACK_TO_ROOT, the fragment leaves to the root and
        // releases the player, and no channels screen is opened. With no activity attached,
        // nothing happens but the method still returns.
        if (MobileLiveEntryPolicy.allChannels(MobileUi.isPhoneLayer(getContext()))
                == MobileLiveEntryPolicy.AllChannels.BACK_TO_ROOT) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                MobileLiveEntryPolicy.leaveToRoot(activity.getSupportFragmentManager(), this::releasePlayer);
            }
            return;
        }
        // Only the exact value "tile" picks the table view; any other value shows the list.
        if (Utils.getPlaylistView().contentEquals("tile")) {
            changeFragment(new ChannelsTableFragment(player), "ChannelsTableFragment");
        } else {
            changeFragment(new ChannelsListFragment(player), "ChannelsListFragment");
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the menu is leaving, every key is swallowed.
        if (menuLeaving) {
            return true;
        }

        if (isBackKey(event)) {
            // Back acts only on release. The press is swallowed so it never reaches super or the
            // system on its own.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }
            // An unfinished channel number is cancelled before back closes any layer.
            if (channelNumberEntryV != null && channelNumberEntryV.isEntering()) {
                cancelChannelNumberEntry();
                return true;
            }
            if (consumeBack()) {
                return true;
            }

        }



        // Shortcut keys over an open panel are checked before the panel's own handlers, so they
        // still work while a panel has focus.
        if (onRemotePanelKey(event)) {
            return true;
        }

        // 7: confirm-live panel, 6: channels panel
        if (panel == 7) {
            return onConfirmLiveKey(event);
        }
        if (panel == 6) {
            return onChannelsKey(event);
        }

        // Any other open panel takes every remaining key. super and the player keys below run only
        // with no panel open.
        if (panel != 0) {
            return onPanelKey(event);
        }

        if (super.dispatchKeyEvent(event)) {
            return true;
        }

        int eventCode = event.getKeyCode();

        if (onRemoteKey(event)) {
            return true;
        }

        switch (eventCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Back only gets here on release, because the press was swallowed above, so it is
                // always consumed.
                return event.getAction() == KeyEvent.ACTION_UP;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }
                L.log("Video", "dispatchKeyEvent(): UP : -> showChannels()", "Video frag");
                showChannels();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Unlike UP, the press of DOWN is not consumed.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    L.log("Video", "dispatchKeyEvent(): DOWN : -> showChannels()", "Video frag");
                    showChannels();
                    return true;
                }
                return false;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Outside mode 2, LEFT opens the recent-channels panel and RIGHT the full list.
                // Both swallow the press.
                if (activeUI != 2) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        L.log("Video", "dispatchKeyEvent(): LEFT : -> openChannels(history)", "Video frag");
                        openChannels(true);
                    }
                    return true;
                }
                if (!archiveExist) {
                    return timeshiftSeekKey(event, false);
                }

                // With an archive, both the press and the release scroll. The flag tells the
                // scroll whether the key was released.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    scrollArchiveLeft(true);
                    return true;
                } else {
                    scrollArchiveLeft(false);
                    return true;
                }


            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (activeUI != 2) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        L.log("Video", "dispatchKeyEvent(): RIGHT : -> openChannels()", "Video frag");
                        openChannels(false);
                    }
                    return true;
                }
                if (!archiveExist) {
                    return timeshiftSeekKey(event, true);
                }

                if (event.getAction() == KeyEvent.ACTION_UP) {
                    scrollArchiveRight(true);
                    return true;
                } else {
                    scrollArchiveRight(false);
                    return true;
                }

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    onCenterKeyPressed();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private boolean onRemoteKey(KeyEvent event) {
        RemoteKeyPolicy.Mode mode = remoteMode();
        RemoteKeyPolicy.Action action = RemoteKeyPolicy.actionOf(mode, event.getKeyCode());
        if (action == RemoteKeyPolicy.Action.SYSTEM || action == RemoteKeyPolicy.Action.NONE) {
            return false;
        }
        if (action == RemoteKeyPolicy.Action.DIGIT) {
            // Digits act on the press, so each auto-repeat adds another digit. The release is
            // swallowed.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            appendChannelNumber(RemoteKeyPolicy.digitOf(event.getKeyCode()));
            return true;
        }
        if (!handles(action)) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        L.log("Video", "onRemoteKey(): " + mode + " : " + action, "Video frag");
        // Pressing the key of the overlay that is already open closes it instead of opening it
        // again.
        if (RemoteOverlayPolicy.resultOf(action, openOverlay()) == RemoteOverlayPolicy.Result.CLOSE) {
            L.log("Video", "onRemoteKey(): повторное нажатие " + action + " : закрываем", "Video frag");
            closeOverlay();
            return true;
        }
        return runRemoteAction(action);
    }

    private boolean onRemotePanelKey(KeyEvent event) {
        if (panel == 0) {
            return false;
        }
        RemoteKeyPolicy.Action action = RemoteKeyPolicy.actionOf(RemoteKeyPolicy.Mode.LIVE_PANEL,
                event.getKeyCode());
        // Only these shortcut keys are taken over a panel. All others fall through to the panel
        // handlers.
        if (!handlesOverPanel(action)) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        L.log("Video", "onRemotePanelKey(): LIVE_PANEL : " + action, "Video frag");
        // This must be computed before closeOpenPanel, because closing changes panel and so
        // changes openOverlay().
        boolean sameOverlay =
                RemoteOverlayPolicy.resultOf(action, openOverlay()) == RemoteOverlayPolicy.Result.CLOSE;
        closeOpenPanel();
        if (sameOverlay) {
            L.log("Video", "onRemotePanelKey(): повторное нажатие " + action + " : только закрыли", "Video frag");
            return true;
        }
        return runRemoteAction(action);
    }

    private static boolean handlesOverPanel(RemoteKeyPolicy.Action action) {
        switch (action) {
            case FAVORITE:
            case RECENT:
            case GUIDE:
            case SEARCH:
            case INFO:
            case CAPTIONS:
            case AUDIO_TRACK:
            case SETTINGS:
                return true;
            default:
                return false;
        }
    }

    private RemoteOverlayPolicy.Overlay openOverlay() {
        // Panels 3, 4, 7 and any unknown value map to OTHER, so a remote key never counts as
        // reopening them.
        switch (panel) {
            case 0:
                return chromeVisible ? RemoteOverlayPolicy.Overlay.INFO : RemoteOverlayPolicy.Overlay.NONE;
            case 1:
                return RemoteOverlayPolicy.Overlay.MENU;
            case 2:
                return RemoteOverlayPolicy.Overlay.AUDIO_TRACK;
            case 5:
                return RemoteOverlayPolicy.Overlay.STATS;
            case 6:
                return channelsPanelHistory ? RemoteOverlayPolicy.Overlay.RECENT
                        : RemoteOverlayPolicy.Overlay.CHANNELS;
            case 8:
                return RemoteOverlayPolicy.Overlay.CAPTIONS;
            default:
                return RemoteOverlayPolicy.Overlay.OTHER;
        }
    }

    private void closeOverlay() {
        // Closes whatever back would close, top layer first.
        consumeBack();
    }

    private boolean openAppSettingsByRemote() {
        settingsOpenedByRemote = true;
        openAppSettings();
        return true;
    }

    private void markOpenedByRemote(boolean audioTrack) {
        // The audio-track flag is set only from AUDIO_TRACK, or from CAPTIONS when panel 8
        // actually opened.
        optionsOpenedByRemote = audioTrack;
        renderArrowHints();
        if (panel != 0) {
            renderOptions(false);
        }
    }

    private void closeOpenPanel() {
        if (panel == 7) {
            closeConfirmLive();
        } else if (panel == 6) {
            closeChannels();
        } else if (panel == 2 || panel == 3
                || panel == 4 || panel == 5 || panel == 8) {
            closeOptions();
        } else if (panel == 1) {
            closeMenu();
        }
    }

    private boolean runRemoteAction(RemoteKeyPolicy.Action action) {
        switch (action) {
            case CHANNEL_UP:
                scrollChannels(true);
                return true;
            case CHANNEL_DOWN:
                scrollChannels(false);
                return true;
            case FAVORITE:
                toggleFavoriteByRemote();
                return true;
            case LAST_CHANNEL:
                playPreviousChannel();
                return true;
            case GUIDE:
                openChannels(false);
                return true;
            case SEARCH:
                openSearchByRemote();
                return true;
            case RECENT:
                openChannelsHistory();
                return true;
            case INFO:
                showChrome();
                return true;
            case CAPTIONS:
                openCaptions();
                markOpenedByRemote(panel == 8);
                return true;
            case AUDIO_TRACK:
                openOptions(2);
                markOpenedByRemote(true);
                return true;
            case SETTINGS:
                return openAppSettingsByRemote();
            case MENU:
                openMenu();
                return true;
            case LIVE:
                backToLive();
                return true;
            case PLAY:
                runMediaPlayUp();
                return true;
            case PAUSE:
                setVideoPause("MEDIA_PAUSE");
                return true;
            case PLAY_PAUSE:
                runMediaPlayPauseUp();
                return true;
            case STOP:
                // STOP behaves exactly like back.
                return consumeBack();
            default:
                return false;
        }
    }

    private static boolean handles(RemoteKeyPolicy.Action action) {
        switch (action) {
            case CHANNEL_UP:
            case CHANNEL_DOWN:
            case FAVORITE:
            case LAST_CHANNEL:
            case GUIDE:
            case SEARCH:
            case RECENT:
            case CAPTIONS:
            case AUDIO_TRACK:
            case SETTINGS:
            case MENU:
            case LIVE:
            case INFO:
            case PLAY:
            case PAUSE:
            case PLAY_PAUSE:
            case STOP:
                return true;
            default:
                return false;
        }
    }

    private void toggleFavoriteByRemote() {
        ChannelItem channel = ChannelsManager.shared().getCurrentChannel();
        // With no current channel, nothing is toggled.
        if (channel == null) {
            return;
        }
        if (FavoriteToggle.run(channel.getId(), channel.getTitle())
                == FavoriteTogglePolicy.Result.ASK_PASSWORD) {
            askFavoritesPassword(channel);
            return;
        }
        refreshChannelsPanelAfterFavorite();
    }

    private void askFavoritesPassword(ChannelItem channel) {
        FragmentActivity act = getActivity();
        if (act == null){
            return;
        }

        AnyPlayer2PinDlgFragment
                .newInstanceVerifyMain(channel.getId(), channel.getTitle(), "Video", (id, pass) -> {
                    // An id of 0 from the dialog toggles nothing. Otherwise the toggle is retried
                    // with the id the dialog passes back.
                    if (id == 0)
                        return;
                    FavoriteToggle.run(id, channel.getTitle());
                    refreshChannelsPanelAfterFavorite();
                })
                .show(act.getSupportFragmentManager(), "PasswordDlgFragment");
    }

    private void refreshChannelsPanelAfterFavorite() {
        // Only an open channels panel (panel 6) is refreshed.
        if (panel == 6 && channelsAdapter != null) {
            channelsAdapter.notifyDataSetChanged();
        }
    }

    private void openSearchByRemote() {
        // The search and layer requests are set before showChannels creates the channels screen.
        ChannelsBaseFragment.openLiveSearchOnStart();
        MobileLiveHandoff.requestLayer(MobileLiveHandoff.Layer.SEARCH);
        showChannels();
    }

    private void openLiveCategories() {
        MobileLiveHandoff.requestLayer(MobileLiveHandoff.Layer.CATEGORIES);
        showChannels();
    }

    private void openLiveGuide() {
        MobileLiveHandoff.requestLayer(MobileLiveHandoff.Layer.PROGRAMS);
        showChannels();
    }

    private RemoteKeyPolicy.Mode remoteMode() {
        // Mode 2 is the archive UI; every other value uses live-player key mapping.
        return activeUI == 2
                ? RemoteKeyPolicy.Mode.ARCHIVE
                : RemoteKeyPolicy.Mode.LIVE_PLAYER;
    }

    private void appendChannelNumber(int digit) {
        // Digits are dropped while the entry view is not bound.
        if (channelNumberEntryV != null) {
            channelNumberEntryV.onDigit(digit);
        }
    }

    private void playPreviousChannel() {
        // Numbers are ensured first because getNumUIStr is logged below.
        ChannelsManager.shared().ensureChannelNumbers();
        ChannelItem current = ChannelsManager.shared().getCurrentChannel();
        // Plays the most recent history entry that is not the current channel. Empty history, or
        // history holding only the current channel, plays nothing.
        for (ChannelItem item : ChannelHistory.recent()) {
            if (current != null && item.getId() == current.getId()) {
                continue;
            }
            L.log("Video", "playPreviousChannel(): -> " + item.getNumUIStr(), "Video frag");
            ChannelsManager.shared().setCurrentChannel(item);
            setChannelAndTVProgramInfoUI();
            playVideo("playPreviousChannel()");
            return;
        }
        L.log("Video", "playPreviousChannel(): истории нет : -> return", "Video frag");
    }

    private static boolean isBackKey(KeyEvent event) {
        int code = event.getKeyCode();
        return code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE;
    }


    // Layer 1 is the chrome, layer 2 an open panel; stale layers are dropped from the top.
    private Integer topLayer() {
        // Pruning happens lazily here. For example, with [1, 2], panel 0 and chrome shown, 2 is
        // dropped and 1 is returned.
        while (!openedLayers.isEmpty()) {
            int layer = openedLayers.get(openedLayers.size() - 1);
            if (layer == 1 && chromeVisible) {
                return layer;
            }
            if (layer == 2 && panel != 0) {
                return layer;
            }
            openedLayers.remove(openedLayers.size() - 1);
        }
        return null;
    }


    private void pushLayer(int layer) {
        // Each layer appears at most once; pushing it again moves it to the top. For example, [1,
        // 2] push 1 gives [2, 1].
        openedLayers.remove(Integer.valueOf(layer));
        openedLayers.add(layer);
    }


    private void removeLayer(int layer) {
        // Integer.valueOf selects remove(Object). A plain int would remove by index instead.
        openedLayers.remove(Integer.valueOf(layer));
    }


    private boolean consumeBack() {
           //Remove scroll channel Handler
            cancelTimerScrollChannels();

            Integer top = topLayer();
            // The most recently opened layer closes first, so chrome shown over a panel hides
            // before the panel closes.
            if (top != null && top == 1) {
                hideChrome();
                return true;
            }

            if (top != null && top == 2 && panel == 7) {
                closeConfirmLive();
                return true;
            }

            if (top != null && top == 2 && panel == 6) {
                closeChannels();
                return true;
            }

            if (top != null && top == 2 && ( panel == 2 ||
                                              panel == 3 ||
                                              panel == 4 ||
                                              panel == 5 )) {
                closeOptions();
                return true;
            }

            if (top != null && top == 2 && panel == 1) {
                closeMenuAnimated();
                return true;
            }

            // A paused player resumes before back may leave archive or hide chrome.
            if (player != null && player.getPlayer() != null && player.isPause()) {
                L.log("Video", "consumeBack(): pause : -> playVideoAfterPause()", "Video frag");
                playVideoAfterPause("consumeBack()");
                return true;
            }

            // In archive mode, back asks for confirmation to return to live instead of leaving.
            if (activeUI == 2) {
                L.log("Video", "consumeBack(): ARCHIVE_MODE_UI : -> openConfirmLive()", "Video frag");
                openConfirmLive();
                return true;
            }



            if (chromeVisible) {
                hideChrome();
                return true;
            }



            // Leaves to the channels screen only when the playback centre allows it and at least
            // one channel is loaded.
            if (PlaybackCenterState.backLeavesToChannels(centreKind(), playerHintRowVisible())
                    && !ChannelsManager.shared().getChannels().isEmpty()) {
                L.log("Video", "consumeBack(): playback centre : -> showChannels()", "Video frag");
                showChannels();
                return true;
            }

            // false lets the caller pass the key on.
            return false;
    }

    private PlaybackCenterKind centreKind() {
        // Only status items that belong to the playback centre decide its kind.
        List<String> centreIds = new ArrayList<>();
        for (AppStatusManager.StatusItem item : AppStatusManager.shared().snapshot()) {
            if (PlaybackCenterState.belongsToCentre(item.id)) {
                centreIds.add(item.id);
            }
        }
        return PlaybackCenterState.kindFor(centreIds);
    }
}
