/*
 * Holds the UI-free rules for the channel and group action menus: the fixed action lists, the
 * string resources for the favorite and password items, and which groups get a menu at all.
 * Callers first work out a state (GroupFavoriteState from each channel's flag, Password from the
 * main and own passwords) and then map that state to a label. The two-argument passwordLabel does
 * both steps at once.
 */
package com.velmevik.main.access

import androidx.annotation.StringRes
import com.velmevik.R

/** Бизнес-правила меню действий канала/группы без зависимостей от UI. */
object ChannelActionsPolicy {

    /**
     * Both menus offer the same three actions, in the order of the lists built at the end.
     */
    enum class ChannelAction { FAVORITE, PASSWORD, CLOSE }
    enum class GroupAction { FAVORITE, PASSWORD, CLOSE }

    /** Избранное, пароль и «Закрыть». */
    @JvmStatic
    fun channelActions(): List<ChannelAction> = CHANNEL_ACTIONS

    /** Избранное, пароль и «Закрыть». */
    @JvmStatic
    fun groupActions(): List<GroupAction> = GROUP_ACTIONS

    @JvmStatic
    @StringRes
    fun favoriteLabel(isFavorite: Boolean): Int =
        if (isFavorite) R.string.delete_from_favorites else R.string.add_to_favorites

    enum class GroupFavoriteState { NONE, MIXED, ALL }

    /**
     * An empty list gives NONE, not ALL, because all() is true on an empty list. For example,
     * [true, false] gives MIXED and [true, true] gives ALL.
     */
    @JvmStatic
    fun groupFavoriteState(channelFavorites: List<Boolean>): GroupFavoriteState = when {
        channelFavorites.isNotEmpty() && channelFavorites.all { it } -> GroupFavoriteState.ALL
        channelFavorites.any { it } -> GroupFavoriteState.MIXED
        else -> GroupFavoriteState.NONE
    }

    /**
     * MIXED and NONE both show the add-all label, and only ALL shows remove-all.
     */
    @JvmStatic
    @StringRes
    fun groupFavoriteLabel(state: GroupFavoriteState): Int =
        if (state == GroupFavoriteState.ALL) R.string.niceplayer_live_group_favorites_remove_all
        else R.string.niceplayer_live_group_favorites_add_all

    /** Состояние пароля канала для вычисления подписи пункта меню. */
    enum class Password { CREATE_MAIN, BLOCK, UNBLOCK }

    /**
     * The main password is checked first: with no main password, the channel's own password is
     * ignored and CREATE_MAIN is returned. Blank strings count as missing.
     */
    @JvmStatic
    fun password(mainPassword: String?, ownPassword: String?): Password = when {
        mainPassword.isNullOrBlank() -> Password.CREATE_MAIN
        ownPassword.isNullOrBlank() -> Password.BLOCK
        else -> Password.UNBLOCK
    }

    @JvmStatic
    @StringRes
    fun passwordLabel(password: Password): Int = when (password) {
        Password.CREATE_MAIN -> R.string.create_password
        Password.BLOCK -> R.string.passcode_block
        Password.UNBLOCK -> R.string.passcode_unblock
    }

    @JvmStatic
    @StringRes
    fun passwordLabel(mainPassword: String?, ownPassword: String?): Int =
        passwordLabel(password(mainPassword, ownPassword))

    /** «Все каналы» и «Избранное» — системные группы без меню. */
    @JvmStatic
    fun groupHasActions(title: String?, allChannels: String, favorites: String): Boolean =
        !title.isNullOrBlank() && title != allChannels && title != favorites

    /**
     * These lists are built once, so every call returns the same list instance.
     */
    private val CHANNEL_ACTIONS = listOf(ChannelAction.FAVORITE, ChannelAction.PASSWORD, ChannelAction.CLOSE)
    private val GROUP_ACTIONS = listOf(GroupAction.FAVORITE, GroupAction.PASSWORD, GroupAction.CLOSE)
}
