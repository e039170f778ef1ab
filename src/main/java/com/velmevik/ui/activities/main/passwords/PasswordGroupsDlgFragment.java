/*
 * Shows an action card for a channel group with buttons that make all its channels favorite or not
 * and set or remove a group password. newInstance puts the group name, flag and listener in static
 * fields read by onViewCreated and later methods. onViewCreated collects the channels whose group
 * equals the name into groupChannels, which the favorite label and toggle use; text() instead
 * counts afresh over all channels, treating the "favorites_channels" key as the set of favorite
 * channels. The password flow matches the channel favorites dialog but uses the group password
 * methods and passes 0 as channel id to the PIN dialogs. On dismissal the listener receives the
 * group name, whether the password changed, and the current password.
 */
package com.velmevik.ui.activities.main.passwords;

import android.content.DialogInterface;
import android.graphics.Color;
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
import com.velmevik.ui.theme.AnyPlayer2Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog to setup password for a group
 */
public class PasswordGroupsDlgFragment extends AnyPlayer2MessageDlgFragment {
    /**
     * Static, so every newInstance call replaces it for all instances.
     */
    private static String groupName;
    private static boolean constructorFlag;
    public interface IPasswordGroupsDlgFragment {
        void onPasswordGroupsDlgResult(String group_id, boolean is_password_changed, String password_new);
    }
    private static IPasswordGroupsDlgFragment listener;

    private String password = "";
    /** initial password for the group */
    private String passwordStart = "";
    /** password to set if no password is set */
    private String passwordMain = "";
    private boolean isPasswordSet;
    /**
     * Starts as the inverse of constructorFlag and is cleared after the first
     * consumeInitialConfirm call.
     */
    private boolean consumeOpeningConfirm;
    private final List<ChannelItem> groupChannels = new ArrayList<>();

    public static PasswordGroupsDlgFragment newInstance(String groupName, boolean isConstructorFlag,
                                                        IPasswordGroupsDlgFragment callbackListener) {
        PasswordGroupsDlgFragment.groupName = groupName;
        constructorFlag = isConstructorFlag;
        listener = callbackListener;
        return new PasswordGroupsDlgFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(panelScrimColor());
        password = Project.getProject().getDBManager().getPasswordGroup(groupName);
        passwordStart = password; // to detect the change
        passwordMain = Project.getProject().getDBManager().getPasswordMain();
        consumeOpeningConfirm = !constructorFlag;
        // Cleared before refilling so a repeated view creation does not duplicate channels.
        groupChannels.clear();
        for (ChannelItem channelItem : ChannelsManager.shared().getChannels()) {
            // A null group name matches no channel, leaving groupChannels empty.
            if (groupName != null && groupName.equals(channelItem.getGroup())) {
                groupChannels.add(channelItem);
            }
        }
        rebuild();
        playCardEntrance();
        L.log("PasswordGroupsDlg", "onViewCreated(): password " + PasswordLogStatus.of(password) + " : " + groupName, "Passwords", 1);
    }

    private int panelScrimColor() {
        // Alpha runs from 158 at 0 percent transparency down to 0 at 100, e.g. 50 percent gives
        // round(50 * 158 / 100) = 79; results outside 0 to 255 are clamped.
        int alpha = Math.max(0, Math.min(255, Math.round((100 - AnyPlayer2Theme.panelTransparencyPercent()) * 158f / 100f)));
        return Color.argb(alpha, 10, 10, 13);
    }

    @Override
    protected String title() {
        // The literal key is shown as its localized title; any other name is shown as is.
        if ("favorites_channels".equals(groupName)) {
            return getStringUI(R.string.favorites_channels);
        }
        return groupName;
    }

    @Override
    protected boolean actionCardContent() {
        return true;
    }

    @Override
    protected String text() {
        int channelsQty = 0;
        for (ChannelItem channelItem : ChannelsManager.shared().getChannels()) {
            // For the favorites key a channel counts when it is favorite, otherwise when its group
            // matches; a null group name counts zero.
            if (("favorites_channels".equals(groupName)
                    ? channelItem.isFavorite()
                    : (groupName != null && groupName.equals(channelItem.getGroup())))) {
                channelsQty++;
            }
        }
        return getStringUI(R.string.anyplayer2_group_action_subtitle, Utils.getValidChannelsQtyStr(channelsQty));
    }

    @Override
    protected List<Btn> buttons() {
        return Arrays.asList(
                new Btn(favoriteActionLabel(), this::toggleGroupFavorites),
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

    private String favoriteActionLabel() {
        return getStringUI(ChannelActionsPolicy.groupFavoriteLabel(currentFavoriteState()));
    }

    /**
     * Favorite flags come from the DB, not from the channel objects, and the policy folds them
     * into one group state.
     */
    private ChannelActionsPolicy.GroupFavoriteState currentFavoriteState() {
        List<Boolean> favoriteStates = new ArrayList<>();
        for (ChannelItem channelItem : groupChannels) {
            favoriteStates.add(Project.getProject().getDBManager().isFavoritesChannel(channelItem.getId()));
        }
        return ChannelActionsPolicy.groupFavoriteState(favoriteStates);
    }

    private void toggleGroupFavorites() {
        // Any state other than ALL makes every channel favorite; ALL removes them all, e.g. 2 of 3
        // favorite sets all three.
        boolean makeFavorite = currentFavoriteState() != ChannelActionsPolicy.GroupFavoriteState.ALL;
        for (ChannelItem channelItem : groupChannels) {
            if (makeFavorite) {
                Project.getProject().getDBManager().setChannelFavorite(channelItem.getId(), channelItem.getTitle());
            } else {
                Project.getProject().getDBManager().deleteChannelFromFavorites(channelItem.getId());
            }
            // The same flag is also passed to ChannelsManager, whose channel list text() reads.
            ChannelsManager.shared().setFavoriteChannelAll(channelItem.getId(), makeFavorite);
        }
        rebuild();
    }

    private void togglePassword() {
        if (Utils.isEmpty(password)) {
            setCreatePassword();
        } else {
            removePassword();
        }
    }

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
            password = "";
            Project.getProject().getDBManager().setPasswordGroup(groupName, "");
            dismiss();
        }
    }
    private void updatePassword()
    {
        Project.getProject().getDBManager().setPasswordGroup(groupName, password);
        Project.getProject().getDBManager().setPasswordMainTime(); // to avoid to ask PIN again
        dismiss();
    }

    private void createPassword() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // 0 is passed as channel id because the target is a group.
        AnyPlayer2PinDlgFragment pswdDlg = AnyPlayer2PinDlgFragment.newInstanceCreate(0, groupName, this::onCreatePasswordDlgResult);
        pswdDlg.show(activity.getSupportFragmentManager(), "CreatePasswordDlgFragment");
        // no need to save pswdDlg
    }
    private void onCreatePasswordDlgResult(int channelId)
    {
        // Unlike the channel dialog, 0 is not treated as cancel here; the group and main passwords
        // are reloaded from the DB.
        password = Project.getProject().getDBManager().getPasswordGroup(groupName);
        passwordMain = Project.getProject().getDBManager().getPasswordMain();
        // If only a main password exists after creation, it is copied to the group and the dialog
        // closes; otherwise the labels just refresh.
        if (Utils.isEmpty(password) && !Utils.isEmpty(passwordMain)) {
            setPassword();
        } else {
            rebuild();
        }
    }

    private void showPasswordDlg()
    {
        FragmentActivity activity = getActivity();
        // Also skips the verify dialog when the activity is being destroyed or finishing.
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        AnyPlayer2PinDlgFragment pswdDlg = AnyPlayer2PinDlgFragment.newInstanceVerifyMain(0, groupName, "PasswordGroupsDlg", this::onPasswordDlgResult);
        pswdDlg.show(activity.getSupportFragmentManager(), "PasswordDlgFragment");
    }
    private void onPasswordDlgResult(int channelId, String passwordEntered)
    {
        // An empty entry closes the dialog without changing the group password.
        if (Utils.isEmpty(passwordEntered)) {
            dismiss();
            return;
        }
        // isPasswordSet was fixed before the verify dialog opened and picks between set and
        // remove.
        if (isPasswordSet)
            setPassword();
        else {
            password = ""; // remove password
            updatePassword();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the password change is reported; group favorite changes are already saved and are
        // not part of the result.
        if (listener != null)
            listener.onPasswordGroupsDlgResult(groupName,
                    !passwordStart.contentEquals(password),
                    password);
        super.onDismiss(dialog);
    }
}
