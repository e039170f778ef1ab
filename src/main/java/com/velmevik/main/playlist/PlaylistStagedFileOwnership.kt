/*
 * Declares a staged file's path with boolean prepare, plus complete and rollback.
 */
package com.velmevik.main.playlist

interface PlaylistStagedFileOwnership {

    val path: String

    fun prepare(): Boolean

    fun complete()

    fun rollback()
}
