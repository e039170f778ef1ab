/*
 * Lists the operations the settings drawer uses to load a playlist from a link or a file, manage
 * stored sources and read or save the library link. Results come back through done callbacks. The
 * source-collection methods default to doing nothing and never call done, and sources() defaults
 * to an empty list, so an implementation must override them to support multiple sources.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.net.Uri
import com.velmevik.main.playlist.PlaylistSourceStore
import com.velmevik.main.playlist.SourceCollectionActions

interface SettingsSourceBackend {
    fun link(url: String, library: String,
             done: (Boolean) -> Unit)
    fun fileName(): String = ""
    fun file(uri: Uri, library: String, done: (Boolean) -> Unit)
    fun sources(): List<PlaylistSourceStore.Record> = emptyList()
    fun addSource(url: String, done: (SourceCollectionActions.Result) -> Unit) = Unit
    fun removeSource(id: String, done: (SourceCollectionActions.Result) -> Unit) = Unit
    fun setSourceEnabled(id: String, enabled: Boolean,
                         done: (SourceCollectionActions.Result) -> Unit) = Unit
    fun refreshSource(id: String, done: (SourceCollectionActions.Result) -> Unit) = Unit
    fun libraryLink(): String
    fun saveLibraryLink(value: String?)
    fun currentLink(): String
    fun cancel()
    fun close()
}
