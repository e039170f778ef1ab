package com.velmevik.main.managers

import java.io.File
import java.io.FileOutputStream

internal object ChannelLogoPackAtomicWriter {

    /** Writes to a ".part" file and moves it over [file]; the part file is removed on failure. */
    internal fun write(
        file: File,
        bytes: ByteArray,
        move: (File, File) -> Boolean = { source, destination -> source.renameTo(destination) },
    ): Boolean = File(file.path + ".part").let { part ->
        try {
            // A thrown write or move also yields false and deletes the part file; only move
            // touches [file].
            FileOutputStream(part).use { it.write(bytes) }
            move(part, file)
        } catch (_: Exception) {
            false
        }.also { moved -> if (!moved) part.delete() }
    }
}
