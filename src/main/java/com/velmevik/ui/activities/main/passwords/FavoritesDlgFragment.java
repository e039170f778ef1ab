/*
 * Shows an action card for one channel with buttons that toggle its favorite status and set or
 * remove its password, writing each change straight to the DB manager. newInstance stores the
 * channel id, name, flag and listener in static fields that onViewCreated and later methods read,
 * so it must run before the fragment's view is created. Setting a password copies the main
 * password: a PIN creation dialog opens first when no main password exists, and a main-PIN check
 * dialog opens first when the DB manager asks for one. Dismissal reports the net change to the
 * listener.
 */
package com.velmevik.ui.activities.main.passwords;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.access.ChannelActionsPolicy;
import com.velmevik.main.access.PasswordLogStatus;
import com.velmevik.main.dto.ChannelItem;
import com.velmevik.main.managers.ChannelsManager;
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Dialog to set a current channel as favorite and/or to set/change/remove a password for a current channel
 */
public class FavoritesDlgFragment extends AnyPlayer2MessageDlgFragment {
    private static final String LOG_TAG = "FavoritesDlg";

    /**
     * Static, so shared by every instance; each newInstance call overwrites it for whichever
     * fragment is shown next.
     */
    private static int channelId;
    private static String channelName;
    private static boolean constructorFlag;
    public interface IFavoritesDlgFragment {
        void onFavoritesDlgResult(int channel_id, boolean isFavorites, boolean is_password_changed, String password_new);
    }
    private static IFavoritesDlgFragment listener;

    private boolean isFavorites;
    private boolean isFavoritesStart;
    private String password = "";
    /** initial password of the channel */
    private String passwordStart = "";
    /** password to set if no password is set */
    private String passwordMain = "";
    private boolean isPasswordSet;
    /**
     * Starts as the inverse of constructorFlag; consumeInitialConfirm returns true once and then
     * clears it, so at most one opening confirm is swallowed.
     */
    private boolean consumeOpeningConfirm;

    public static FavoritesDlgFragment newInstance(int channel_id, String channel_name, IFavoritesDlgFragment callbackListener) {
        return newInstance(channel_id, channel_name, false, callbackListener);
    }

    public static FavoritesDlgFragment newInstance(int channel_id, String channel_name, boolean is_constructor_flag, IFavoritesDlgFragment callbackListener) {
        channelId = channel_id;
        channelName = channel_name;
        constructorFlag = is_constructor_flag;
        listener = callbackListener;
        return new FavoritesDlgFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting favorite and password states are snapshotted here so onDismiss can compare
        // against them.
        isFavorites = Project.getProject().getDBManager().isFavoritesChannel(channelId);
        isFavoritesStart = isFavorites; // to detect the change
        password = Project.getProject().getDBManager().getPasswordChannel(channelId);
        passwordStart = password; // to detect the change
        passwordMain = Project.getProject().getDBManager().getPasswordMain();
        consumeOpeningConfirm = !constructorFlag;
        L.log(LOG_TAG, "onViewCreated(): isFavorites = " + isFavorites + " : password " + PasswordLogStatus.of(password) + " : " + Utils.getCIN(channelId, channelName), "Favorites", 1);
        rebuild();
    }

    @Override
    protected String title() {
        return channelName;
    }

    @Override
    protected boolean actionCardContent() {
        return true;
    }

    @Override
    protected String text() {
        ChannelsManager.shared().ensureChannelNumbers();
        ChannelItem channel = ChannelsManager.shared().getChannelById(channelId);
        // When the channel is not found, the subtitle falls back to the raw id with an empty
        // group.
        if (channel == null) {
            return getStringUI(R.string.anyplayer2_channel_action_subtitle,
                    Integer.toString(channelId),
                    "");
        }
        String numberText = channel.getNumUIStr();
        String groupText = channel.getGroup();
        return getStringUI(R.string.anyplayer2_channel_action_subtitle, numberText, groupText);
    }

    @Override
    protected List<Btn> buttons() {
        // Rebuilt on every rebuild(), so both labels follow the current isFavorites and password;
        // Close has no action.
        return Arrays.asList(
                new Btn(
                        getStringUI(ChannelActionsPolicy.favoriteLabel(isFavorites)),
                        this::toggleFavorites),
                new Btn(passwordActionLabel(), this::togglePassword),
                new Btn(getStringUI(R.string.close))
        );
    }

    @Override
    protected boolean consumeInitialConfirm() {
        if (!consumeOpeningConfirm) {
            return false;
        }
        consumeOpeningConfirm = false;
        return true;
    }

    private String passwordActionLabel() {
        return getStringUI(ChannelActionsPolicy.passwordLabel(passwordMain, password));
    }

    /**
     * The DB is written immediately and the dialog stays open; onDismiss later reports only the
     * net change, so toggling on and then off reports nothing.
     */
    private void toggleFavorites() {
        isFavorites = !isFavorites;
        if (isFavorites) {
            Project.getProject().getDBManager().setChannelFavorite(channelId, channelName);
        } else {
            Project.getProject().getDBManager().deleteChannelFromFavorites(channelId);
        }
        rebuild();
    }

    /**
     * An empty channel password leads to the set path, anything else to the remove path.
     */
    private void togglePassword() {
        if (Utils.isEmpty(password)) {
            setCreatePassword();
        } else {
            removePassword();
        }
    }

    /**
     * Three cases: no main password opens the creation dialog; a main password plus a required PIN
     * check opens the verify dialog with isPasswordSet true; otherwise the main password is
     * applied at once.
     */
    private void setCreatePassword() {
        if (Utils.isEmpty(passwordMain)) {
            createPassword();
        } else { // check if need to prompt PIN
            if (Project.getProject().getDBManager().isNeedPasswordMain())
            {
                isPasswordSet = true;
                showPasswordDlg();
            } else
                setPassword();
        }
    }
    /**
     * The channel password is always a copy of the main password, never a separate value.
     */
    private void setPassword()
    {
        password = passwordMain;
        updatePassword();
    }
    private void removePassword()
    { // check if need to prompt PIN
        if (Project.getProject().getDBManager().isNeedPasswordMain()) {
            isPasswordSet = false;
            showPasswordDlg();
        }
        else {
            // Unlike updatePassword, this path does not call setPasswordMainTime.
            password = "";
            Project.getProject().getDBManager().setPasswordChannel(channelId, channelName, "");
            dismiss();
        }
    }
    private void updatePassword()
    {
        Project.getProject().getDBManager().setPasswordChannel(channelId, channelName, password);
        Project.getProject().getDBManager().setPasswordMainTime(); // to avoid to ask PIN again
        dismiss();
    }

    private void createPassword() {
        FragmentActivity activity = getActivity();
        // With no attached activity nothing happens and this dialog stays open.
        if (activity == null) return;
        com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment pswdDlg = AnyPlayer2PinDlgFragment.newInstanceCreate(channelId, channelName, this::onCreatePasswordDlgResult);
        pswdDlg.show(activity.getSupportFragmentManager(), "CreatePasswordDlgFragment");
        // no need to save pswdDlg
    }
    private void onCreatePasswordDlgResult(int channel_id)
    {
        // A result of 0 is treated as cancel and leaves everything as it was.
        if (channel_id == 0) {
            return;
        }
        // Both passwords are reloaded from the DB so the button labels reflect what the creation
        // dialog saved; this dialog stays open.
        password = Project.getProject().getDBManager().getPasswordChannel(channelId);
        passwordMain = Project.getProject().getDBManager().getPasswordMain();
        rebuild();
    }

    private void showPasswordDlg()
    {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        AnyPlayer2PinDlgFragment pswdDlg = AnyPlayer2PinDlgFragment.newInstanceVerifyMain(channelId, channelName, LOG_TAG, this::onPasswordDlgResult);
        pswdDlg.show(activity.getSupportFragmentManager(), "PasswordDlgFragment");
    }
    private void onPasswordDlgResult(int channel_id, String password_entered)
    {
        // The entered value is only tested for emptiness here; empty closes the dialog with no
        // change.
        if (Utils.isEmpty(password_entered)) {
            dismiss();
            return;
        }
        // isPasswordSet, chosen before the verify dialog opened, decides whether this is a set or
        // a remove.
        if (isPasswordSet)
            setPassword();
        else {
            password = ""; // remove password
            updatePassword();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The first argument is 0 when neither favorite state nor password differs from the start,
        // e.g. favorite toggled twice with password untouched gives 0; otherwise it is the channel
        // id.
        if (listener != null)
            listener.onFavoritesDlgResult(isFavoritesStart == isFavorites && passwordStart.contentEquals(password) ? 0 : channelId,
                    isFavoritesStart != isFavorites,
                    !passwordStart.contentEquals(password),
                    password);
        super.onDismiss(dialog);
    }
}
