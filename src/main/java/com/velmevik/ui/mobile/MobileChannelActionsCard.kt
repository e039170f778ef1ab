/*
 * Builds the mobile action cards for one channel or one channel group, turning the action lists
 * from ChannelActionsPolicy into MobileDialogCard.Action entries whose labels are read from the
 * database when the card is built. Favorite actions write to the database and to ChannelsManager,
 * call onChanged, and then rebuild the same card so the labels match the new state. Password
 * actions close the card first. They then either open a PIN creation dialog that reopens the card
 * when it reports a result, or check the main code before blocking or unblocking. Every dismissal
 * goes through close, so onClose runs whenever the card goes away, including just before a PIN
 * dialog opens.
 */
package com.velmevik.ui.mobile

import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.main.access.ChannelActionsPolicy
import com.velmevik.main.dto.ChannelItem
import com.velmevik.main.dto.GroupItem
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.ui.activities.main.MainActivity
import com.velmevik.ui.activities.main.passwords.AnyPlayer2PinDlgFragment

object MobileChannelActionsCard {
    /**
     * Passed into the main-code verification dialog, not used as a fragment tag.
     */
    private const val CHANNEL_ACTIONS_TAG = "MobileChannelActions"
    /**
     * Fragment manager tags for the two PIN dialogs.
     */
    private const val PIN_CREATE_TAG = "MobileCreateMainCode"
    private const val PIN_DLG_TAG = "MobileVerifyMainCode"

    /**
     * Labels and the captured favorite flag are fixed when the card is built, so any change must
     * rebuild the card by calling this method again.
     */
    @JvmStatic
    fun showChannel(
        card: MobileDialogCard,
        activity: MainActivity,
        channel: ChannelItem,
        onChanged: () -> Unit,
        onClose: () -> Unit,
        onFavorite: (Boolean) -> Unit
    ) {
        val db = Project.getProject().dbManager
        val actions = ChannelActionsPolicy.channelActions().map { action ->
            when (action) {
                ChannelActionsPolicy.ChannelAction.FAVORITE -> {
                    // Read once here; the click handler below flips this captured value, so it is
                    // only correct because the card is rebuilt after each click.
                    val favorite = db.isFavoritesChannel(channel.id)
                    MobileDialogCard.Action(
                        IPTVApplication.getStringUI(ChannelActionsPolicy.favoriteLabel(favorite))
                    ) {
                        // Order matters: store the new value, let the caller refresh, rebuild this
                        // card with fresh labels, then report the new value. For example, a
                        // channel that is not a favorite runs setFavorite(channel, true) and then
                        // onFavorite(true).
                        setFavorite(channel, !favorite)
                        onChanged()
                        showChannel(card, activity, channel, onChanged, onClose, onFavorite)
                        onFavorite(!favorite)
                    }
                }
                // The label depends on both the main code and this channel's own code, the same
                // pair that channelPassword uses to choose what the click does.
                ChannelActionsPolicy.ChannelAction.PASSWORD -> MobileDialogCard.Action(
                    IPTVApplication.getStringUI(
                        ChannelActionsPolicy.passwordLabel(
                            db.passwordMain,
                            db.getPasswordChannel(channel.id)
                        )
                    )
                ) {
                    channelPassword(card, activity, channel, onChanged, onClose, onFavorite)
                }
                ChannelActionsPolicy.ChannelAction.CLOSE -> MobileDialogCard.Action(
                    IPTVApplication.getStringUI(R.string.close)
                ) {
                    close(card, onClose)
                }
            }
        }
        // The subtitle is the channel's group name, formatted by ChannelsManager.groupTitle.
        card.show(
            null,
            channel.title,
            ChannelsManager.groupTitle(channel.group),
            actions
        )
    }

    /**
     * Updates the database first, then the shared ChannelsManager, so both hold the same favorite
     * flag for this channel id.
     */
    @JvmStatic
    fun setFavorite(channel: ChannelItem, favorite: Boolean) {
        val db = Project.getProject().dbManager
        if (favorite) {
            db.setChannelFavorite(channel.id, channel.title)
        } else {
            db.deleteChannelFromFavorites(channel.id)
        }
        ChannelsManager.shared().setFavoriteChannelAll(channel.id, favorite)
    }

    @JvmStatic
    fun showGroup(
        card: MobileDialogCard,
        activity: MainActivity,
        group: GroupItem,
        channelsInGroup: List<ChannelItem>,
        onChanged: () -> Unit,
        onClose: () -> Unit
    ) {
        val db = Project.getProject().dbManager
        // One lookup per channel; the resulting state is captured for both the label and the click
        // handler below.
        val favoriteState = ChannelActionsPolicy.groupFavoriteState(channelsInGroup.map {
            db.isFavoritesChannel(it.id)
        })
        val actions = ChannelActionsPolicy.groupActions().map { action ->
            when (action) {
                ChannelActionsPolicy.GroupAction.FAVORITE -> MobileDialogCard.Action(
                    IPTVApplication.getStringUI(
                        ChannelActionsPolicy.groupFavoriteLabel(favoriteState)
                    )
                ) {
                    // Uses the state captured at build time, and rebuilding the card afterwards
                    // recomputes it from the database.
                    setGroupFavorite(channelsInGroup, favoriteState)
                    onChanged()
                    showGroup(card, activity, group, channelsInGroup, onChanged, onClose)
                }
                ChannelActionsPolicy.GroupAction.PASSWORD -> MobileDialogCard.Action(
                    IPTVApplication.getStringUI(
                        ChannelActionsPolicy.passwordLabel(
                            db.passwordMain,
                            db.getPasswordGroup(group.title)
                        )
                    )
                ) {
                    groupPassword(card, activity, group, channelsInGroup, onChanged, onClose)
                }
                ChannelActionsPolicy.GroupAction.CLOSE -> MobileDialogCard.Action(
                    IPTVApplication.getStringUI(R.string.close)
                ) {
                    close(card, onClose)
                }
            }
        }

        // The subtitle shows the channel count, formatted by Utils.getValidChannelsQtyStr.
        card.show(
            null,
            ChannelsManager.groupTitle(group.title),
            IPTVApplication.getStringUI(
                R.string.anyplayer2_group_action_subtitle,
                Utils.getValidChannelsQtyStr(channelsInGroup.size)
            ),
            actions
        )
    }

    /**
     * Channels are updated one at a time, database first and then ChannelsManager; an empty list
     * changes nothing. For example, a group whose state is anything other than ALL has every
     * channel set to favorite.
     */
    @JvmStatic
    fun setGroupFavorite(
        channels: List<ChannelItem>,
        currentState: ChannelActionsPolicy.GroupFavoriteState
    ) {
        // A fully favorite group is cleared; otherwise every channel becomes favorite.
        val makeFavorite = currentState != ChannelActionsPolicy.GroupFavoriteState.ALL
        val db = Project.getProject().dbManager
        channels.forEach { channel ->
            if (makeFavorite) {
                db.setChannelFavorite(channel.id, channel.title)
            } else {
                db.deleteChannelFromFavorites(channel.id)
            }
            ChannelsManager.shared().setFavoriteChannelAll(channel.id, makeFavorite)
        }
    }

    /**
     * Picks the step from the main code and the channel's code; any Password value not listed
     * below does nothing.
     */
    private fun channelPassword(
        card: MobileDialogCard,
        activity: MainActivity,
        channel: ChannelItem,
        onChanged: () -> Unit,
        onClose: () -> Unit,
        onFavorite: (Boolean) -> Unit
    ) {
        val db = Project.getProject().dbManager
        when (ChannelActionsPolicy.password(
            db.passwordMain,
            db.getPasswordChannel(channel.id)
        )) {
            // After the main code is created, the card is rebuilt so the password label reflects
            // it.
            ChannelActionsPolicy.Password.CREATE_MAIN -> createMainCode(
                card,
                activity,
                channel.id,
                channel.title,
                onClose
            ) { showChannel(card, activity, channel, onChanged, onClose, onFavorite) }
            ChannelActionsPolicy.Password.BLOCK -> askMainCode(
                card,
                activity,
                channel.id,
                channel.title,
                onChanged,
                onClose
            ) {
                // Blocking copies the current main code into the channel's record and into
                // ChannelsManager, then calls setPasswordMainTime.
                db.setPasswordChannel(channel.id, channel.title, db.passwordMain)
                ChannelsManager.shared().setPasswordChannelAll(channel.id, db.passwordMain)
                db.setPasswordMainTime()
            }
            ChannelActionsPolicy.Password.UNBLOCK -> askMainCode(
                card,
                activity,
                channel.id,
                channel.title,
                onChanged,
                onClose
            ) {
                // Unblocking stores an empty string as the channel code in both places.
                db.setPasswordChannel(channel.id, channel.title, "")
                ChannelsManager.shared().setPasswordChannelAll(channel.id, "")
            }
            else -> Unit
        }
    }

    /**
     * Same flow as channelPassword, but keyed by group title with id 0, and ChannelsManager is not
     * updated.
     */
    private fun groupPassword(
        card: MobileDialogCard,
        activity: MainActivity,
        group: GroupItem,
        channelsInGroup: List<ChannelItem>,
        onChanged: () -> Unit,
        onClose: () -> Unit
    ) {
        val db = Project.getProject().dbManager
        when (ChannelActionsPolicy.password(
            db.passwordMain,
            db.getPasswordGroup(group.title)
        )) {
            ChannelActionsPolicy.Password.CREATE_MAIN -> createMainCode(
                card,
                activity,
                0,
                group.title,
                onClose
            ) { showGroup(card, activity, group, channelsInGroup, onChanged, onClose) }
            ChannelActionsPolicy.Password.BLOCK -> askMainCode(
                card,
                activity,
                0,
                group.title,
                onChanged,
                onClose
            ) {
                db.setPasswordGroup(group.title, db.passwordMain)
                // Only the block path calls setPasswordMainTime; unblocking does not.
                db.setPasswordMainTime()
            }
            ChannelActionsPolicy.Password.UNBLOCK -> askMainCode(
                card,
                activity,
                0,
                group.title,
                onChanged,
                onClose
            ) {
                db.setPasswordGroup(group.title, "")
            }
            else -> Unit
        }
    }

    /**
     * The card is closed before the dialog opens; again runs from the dialog callback, and the
     * channelId it receives is ignored.
     */
    private fun createMainCode(
        card: MobileDialogCard,
        activity: MainActivity,
        id: Int,
        name: String,
        onClose: () -> Unit,
        again: () -> Unit
    ) {
        close(card, onClose)
        AnyPlayer2PinDlgFragment.newInstanceCreate(id, name, object : AnyPlayer2PinDlgFragment.ICreatePasswordDlgFragment {
            override fun onCreatePasswordDlgResult(channelId: Int) = again()
        }).show(activity.supportFragmentManager, PIN_CREATE_TAG)
    }

    /**
     * The card is closed first and is not reopened here; the caller learns of the change only
     * through onChanged.
     */
    private fun askMainCode(
        card: MobileDialogCard,
        activity: MainActivity,
        id: Int,
        name: String,
        onChanged: () -> Unit,
        onClose: () -> Unit,
        apply: () -> Unit
    ) {
        close(card, onClose)
        val db = Project.getProject().dbManager
        // When no main-code check is needed, the change applies at once without showing a dialog.
        if (!db.isNeedPasswordMain) {
            apply()
            onChanged()
            return
        }
        AnyPlayer2PinDlgFragment.newInstanceVerifyMain(id, name, CHANNEL_ACTIONS_TAG) { _, result ->
            if (Utils.isEmpty(result)) return@newInstanceVerifyMain
            apply()
            onChanged()
        }.show(activity.supportFragmentManager, PIN_DLG_TAG)
    }

    /**
     * Dismisses before notifying, so onClose observes the card already gone.
     */
    private fun close(card: MobileDialogCard, onClose: () -> Unit) {
        card.dismiss()
        onClose()
    }
}
