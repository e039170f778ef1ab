/*
 * Dialog that runs playlist maintenance through the shared PlaylistMaintenanceCoordinator and
 * shows its progress. It opens in START with Next and Back; Next or a retry after an error calls
 * fetchChannels, which switches to UPDATING and records the generation of the run it started or
 * joined. The listener is registered only between onStart and onStop. It maps coordinator stages
 * onto the dialog status and rebuilds the content when the status changes. On dismiss, the final
 * status is reported to the listener held in the companion object.
 */
package com.velmevik.ui.activities.main.settings.dialogs

import android.content.DialogInterface
import com.velmevik.R
import com.velmevik.main.managers.PlaylistMaintenanceCoordinator
import com.velmevik.ui.activities.base.AnyPlayer2MessageDlgFragment

class PlaylistUpdatingDlgFragment :
    AnyPlayer2MessageDlgFragment() {

    interface IPlaylistUpdatingDlgFragment {
        fun onPlaylistUpdatingResult(res: Int)
    }

    private val maintenance: PlaylistMaintenanceCoordinator = PlaylistMaintenanceCoordinator.shared()
    /**
     * The lambda reads fields declared below it; that works because it only runs after
     * construction, once onStart has registered it.
     */
    private val maintenanceListener = PlaylistMaintenanceCoordinator.Listener { state ->
        // Ignore updates from maintenance runs this dialog did not start or join
        if (maintenanceGeneration == 0L || state.generation != maintenanceGeneration) {
            return@Listener
        }
        val newStatus = when (state.stage) {
            PlaylistMaintenanceCoordinator.Stage.PLAYLIST,
            PlaylistMaintenanceCoordinator.Stage.CACHE -> UPDATING
            PlaylistMaintenanceCoordinator.Stage.ERROR -> ERROR
            PlaylistMaintenanceCoordinator.Stage.DONE -> DONE
            // A warning still finishes as DONE, but the flag adds the cache error text and makes
            // onDismiss report WARNING.
            PlaylistMaintenanceCoordinator.Stage.WARNING -> {
                cacheWarning = true
                DONE
            }
            else -> status
        }
        // Repeated PLAYLIST and CACHE stages map to the same UPDATING status and do not trigger a
        // rebuild.
        if (newStatus != status) {
            status = newStatus
            rebuild()
        }
    }
    private var status = START
    private var cacheWarning = false
    private var maintenanceGeneration = 0L

    override fun onStart() {
        super.onStart()
        maintenance.addListener(maintenanceListener)
    }

    override fun onStop() {
        // State changes that arrive while the dialog is stopped are not delivered to it.
        maintenance.removeListener(maintenanceListener)
        super.onStop()
    }

    override fun title(): String = when (status) {
        UPDATING -> getStringUI(R.string.playlist_updating)
        ERROR -> getStringUI(R.string.playlist_update_error)
        DONE -> getStringUI(R.string.playlist_updating_done)
        else -> getStringUI(R.string.auto_update_epg_playlist)
    }

    override fun text(): String? = when (status) {
        DONE -> if (cacheWarning) {
            getStringUI(R.string.clear_cache_error) + "\n" +
                getStringUI(R.string.playlist_updating_done2)
        } else {
            getStringUI(R.string.playlist_updating_done2)
        }
        else -> null
    }

    override fun icon(): Int? = when (status) {
        UPDATING -> null
        ERROR -> R.drawable.ic_playlist_updating_error
        DONE -> R.drawable.ic_server_selection_done
        else -> R.drawable.ic_server_selection_info
    }

    override fun buttons(): List<Btn> = when (status) {
        UPDATING -> emptyList()
        ERROR -> listOf(
            Btn(getStringUI(R.string.update)) { fetchChannels() },
            Btn(getStringUI(R.string.back)))
        DONE -> listOf(Btn(getStringUI(R.string.close)))
        else -> listOf(
            Btn(getStringUI(R.string.next)) { fetchChannels() },
            Btn(getStringUI(R.string.back)))
    }

    private fun fetchChannels() {
        // Cleared so that a warning from an earlier run does not carry into a retry.
        cacheWarning = false
        status = UPDATING
        rebuild()
        // The generation is recorded only after startOrJoin returns, so any state delivered during
        // that call fails the listener's generation check.
        maintenanceGeneration = maintenance.startOrJoin()
    }

    /**
     * Both base hooks are overridden to do nothing, so status changes come only from the
     * coordinator listener.
     */
    override fun channelsUpdatingErrorShow(title: String?, text: String?) = Unit

    override fun channelsUpdatingDone() = Unit

    override fun onDismiss(dialog: DialogInterface) {
        // With a cache warning and DONE, 4 is reported; otherwise the raw status 0 to 3, such as 0
        // if the user backed out at START.
        listener?.onPlaylistUpdatingResult(if (cacheWarning && status == DONE) WARNING else status)
        super.onDismiss(dialog)
    }

    companion object {
        const val TAG = "PlaylistUpdatingDlg"

        private const val START = 0
        private const val UPDATING = 1
        private const val ERROR = 2
        private const val DONE = 3
        private const val WARNING = 4

        /**
         * Held in the companion, so it is shared by all instances and replaced by each newInstance
         * call.
         */
        private var listener: IPlaylistUpdatingDlgFragment? = null

        @JvmStatic
        fun newInstance(listener: IPlaylistUpdatingDlgFragment?): PlaylistUpdatingDlgFragment {
            this.listener = listener
            return PlaylistUpdatingDlgFragment()
        }
    }
}
