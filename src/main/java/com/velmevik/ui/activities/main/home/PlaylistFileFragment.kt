/*
 * Lists playlist files found by PlaylistFileScan and imports the one the user picks. The scan runs
 * on a plain background thread and posts its result to the main handler. A click copies the file
 * into the app, stages it in a PlaylistQrTransaction, and asks ChannelsManager to fetch channels
 * with the transaction's commit action. The generation counter guards both async results: every
 * scan and fetch keeps the value it started with, and onDestroyView or a newer import changes it,
 * so late answers are dropped.
 */
package com.velmevik.ui.activities.main.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.velmevik.R
import com.velmevik.main.managers.ChannelsManager
import com.velmevik.main.playlist.PlaylistFileScan
import com.velmevik.main.playlist.PlaylistQrFileImport
import com.velmevik.main.playlist.PlaylistQrTransaction
import com.velmevik.main.setup.OnboardingSteps
import com.velmevik.main.setup.OnboardingSurface
import com.velmevik.ui.activities.base.BaseFragment
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerPostImportRoute
import com.velmevik.ui.activities.main.setup.niceplayer.NicePlayerTvPostImportFragment

/**
 * Onboarding, a playlist file on the device: the M3U files [PlaylistFileScan] finds in Downloads
 * and on removable storage; the chosen one is copied into the app and imported like a link.
 */
class PlaylistFileFragment : BaseFragment(), OnboardingSurface {

    /**
     * Results from the scan thread and the channel fetch are posted here so they touch views on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The token from begin() ties together one file's stage, commit and wasCommitted checks. The
     * transaction is cancelled when the view goes away.
     */
    private val stagedImport = PlaylistQrTransaction()
    private var listLl: LinearLayout? = null
    private var noteTv: TextView? = null
    /**
     * Each async start saves ++generation. A result whose saved value no longer equals generation
     * is ignored.
     */
    private var generation = 0
    /**
     * A value of 0 means no fetch was started, so onDestroyView has nothing to cancel.
     */
    private var channelRequestId = 0L

    override fun isOnboardingSurface(): Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_playlist_file, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        NicePlayerWizardBrand.install(view)
        val header = view.findViewById<View>(R.id.setupHeader_PlaylistFile)
        header.findViewById<TextView>(R.id.setupHeaderStep).text = OnboardingSteps.label(OnboardingSteps.Screen.LOGIN_FILE)
        header.findViewById<TextView>(R.id.setupHeaderTitle).text = getStringUI(R.string.niceplayer_wizard_choose_file)
        view.findViewById<TextView>(R.id.dpadHintTv_PlaylistFileFrag).text = getStringUI(R.string.anyplayer2_manual_login_dpad_back)
        listLl = view.findViewById(R.id.filesLl_PlaylistFileFrag)
        noteTv = view.findViewById(R.id.noteTv_PlaylistFileFrag)
        noteTv?.text = getStringUI(R.string.anyplayer2_playlist_login_loading)
        // The application context goes to the scan thread so the thread does not hold the
        // activity.
        val context = requireContext().applicationContext
        val token = ++generation
        Thread {
            val found = PlaylistFileScan.scan(context)
            // The result is shown only while the fragment is added and no newer scan, import or
            // view teardown has happened since.
            handler.post { if (isAdded && token == generation) showFiles(found) }
        }.start()
    }

    override fun onDestroyView() {
        // Increasing the counter first makes any scan or fetch result still in flight ignore
        // itself when it arrives.
        generation++
        if (channelRequestId != 0L) ChannelsManager.shared().cancelFetch(channelRequestId)
        stagedImport.cancel()
        listLl = null
        noteTv = null
        super.onDestroyView()
    }

    private fun showFiles(found: List<PlaylistFileScan.Found>) {
        val list = listLl ?: return
        // An empty scan shows the empty note. Otherwise the loading text is cleared and the rows
        // take its place.
        noteTv?.text = if (found.isEmpty()) getStringUI(R.string.niceplayer_wizard_file_empty_note) else ""
        found.forEach { file ->
            val row = layoutInflater.inflate(R.layout.item_anyplayer2_setup_choice, list, false)
            row.findViewById<TextView>(R.id.iconTv_AnyPlayer2SetupChoice).text = "description"
            row.findViewById<TextView>(R.id.titleTv_AnyPlayer2SetupChoice).text = file.name
            row.findViewById<TextView>(R.id.subtitleTv_AnyPlayer2SetupChoice).text = file.origin
            row.setOnClickListener { importFile(file) }
            list.addView(row)
        }
        // Gives the first file row focus so the d-pad starts on the list.
        list.getChildAt(0)?.requestFocus()
    }

    private fun importFile(file: PlaylistFileScan.Found) {
        // A failed copy returns a null path, which leads straight to the invalid note.
        val path = PlaylistFileScan.copyIntoApp(requireContext(), file.path)
        val token = stagedImport.begin()
        val staged = path?.let {
            // A null from stageFile and a null path both end up in the same staged == null branch.
            stagedImport.stageFile(token, PlaylistQrFileImport.Candidate(it), file.name, file.origin, "", "")
        }
        if (staged == null) {
            showInvalid()
            return
        }
        noteTv?.text = getStringUI(R.string.anyplayer2_playlist_login_loading)
        showProgress(true)
        // This import takes its own generation value, which also makes any earlier fetch's result
        // stale.
        val request = ++generation
        channelRequestId = ChannelsManager.shared().fetchChannels(staged.source, stagedImport.commitAction(token)) { result ->
            handler.post {
                if (!isAdded || request != generation) return@post
                showProgress(false)
                // The import counts as accepted only when the fetch succeeded, this token's stage
                // was committed, and the channel list is not empty. A null route shows the invalid
                // note instead of moving on.
                val route = NicePlayerPostImportRoute.fromCurrentCommit(
                    result.success && stagedImport.wasCommitted(token) && ChannelsManager.shared().channels.isNotEmpty(), "")
                if (route == null) showInvalid()
                else changeFragment(NicePlayerTvPostImportFragment.newInstance(route.importAccepted, route.libraryConfigured),
                    "NicePlayerTvPostImportFragment")
            }
        }
    }

    private fun showInvalid() {
        noteTv?.text = getStringUI(R.string.niceplayer_wizard_file_invalid_title) + "\n" +
            getStringUI(R.string.niceplayer_wizard_file_invalid_note)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back, on key up, returns to the playlist choice. Other keys go to the default handling.
        if (event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_ESCAPE) return false
        if (event.action == KeyEvent.ACTION_UP) changeFragment(PlaylistChoiceFragment(), "PlaylistChoiceFragment")
        return true
    }
}
