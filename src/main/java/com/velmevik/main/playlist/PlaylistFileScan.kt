package com.velmevik.main.playlist

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.velmevik.main.L
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * On-device discovery of playlist files on removable volumes and in Downloads.
 *
 * Everything here is best-effort with limits: shallow walks, a result cap,
 * and failures that are logged or skipped.
 */
object PlaylistFileScan {
    private const val TAG = "PlaylistFileScan"
    private const val MAX_DEPTH = 3
    private const val MAX_FOUND = 50
    private const val COPY_NAME = "playlist.m3u"
    private const val MAX_COPY_BYTES = 20L * 1024 * 1024   /* 20 MB safety cap */
    private const val COPY_BUFFER_BYTES = 16 * 1024

    /** @param modifiedAt last-modified epoch millis — drives newest-first sorting. */
    data class Found(val path: String, val name: String, val origin: String,
                     val sizeBytes: Long, val modifiedAt: Long)

    @JvmStatic
    fun scan(context: Context): List<Found> {
        /**
         * Keyed by absolute path, so a file reached from two roots is listed once and keeps its
         * first origin.
         */
        val hits = LinkedHashMap<String, Found>()   /* path → Found, de-dup */
        for (root in removableRoots(context)) collect(root, root.name, hits)
        collect(downloads(), downloadsLabel(), hits)
        /**
         * The cap is applied during the walk, so these are the first 50 files found, sorted, and
         * not the newest 50 overall.
         */
        return hits.values
                .sortedWith(Comparator { a, b ->
                    /* newest first; name breaks ties so the order is stable */
                    val byDate = b.modifiedAt.compareTo(a.modifiedAt)
                    if (byDate != 0) byDate else a.name.lowercase().compareTo(b.name.lowercase())
                })
                .take(MAX_FOUND)
    }

    /** /storage/XXXX volumes minus the internal storage links, plus the
     *  volume roots derived from the external files dirs. */
    private fun removableRoots(context: Context): List<File> {
        val roots = ArrayList<File>()
        try {
            File("/storage").listFiles()?.forEach { f ->
                if (f.isDirectory && f.name != "emulated" && f.name != "self") roots.add(f)
            }
        } catch (e: SecurityException) {
            L.log(TAG, "removableRoots(): /storage is closed: ${e.message}", "Channels", Log.INFO)
        }
        /* e.g. /storage/XXXX/Android/data/... → volume root. */
        for (f in context.getExternalFilesDirs(null)) {
            val vol = volumeRootOf(f) ?: continue
            // A volume already listed under /storage is not added twice.
            if (roots.none { it.absolutePath == vol.absolutePath }) roots.add(vol)
        }
        return roots
    }

    /** External files dir looks like /storage/<vol>/Android/data/<pkg>/files —
     *  strip the Android/data tail to get the volume root. */
    private fun volumeRootOf(f: File?): File? {
        var d = f ?: return null
        // Four parents up from .../Android/data/<pkg>/files is the volume root. A shorter path
        // gives null.
        repeat(4) { d = d.parentFile ?: return null }   /* files→pkg→data→Android→vol */
        if (d.name == "emulated" || d.parentFile?.name == "emulated" || d.absolutePath == "/storage") return null
        return if (d.isDirectory) d else null
    }

    private fun downloads(): File? = try {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    } catch (e: Exception) {
        L.log(TAG, "downloads(): unavailable: ${e.message}", "Channels", Log.INFO)
        null
    }

    private fun downloadsLabel(): String = Environment.DIRECTORY_DOWNLOADS

    private fun collect(dir: File?, origin: String, into: LinkedHashMap<String, Found>) =
            walk(dir, origin, 0, into)

    private fun walk(dir: File?, origin: String, depth: Int,
                     into: LinkedHashMap<String, Found>) {
        // Root is depth 0, so four directory levels are listed at most.
        if (dir == null || depth > MAX_DEPTH || into.size >= MAX_FOUND) return
        // Unreadable directories, whether listFiles returns null or a SecurityException is thrown,
        // are skipped silently.
        val children = try { dir.listFiles() } catch (e: SecurityException) { null } ?: return
        for (f in children) {
            if (into.size >= MAX_FOUND) return
            if (f.isDirectory) {
                /* Never descend into an Android data tree. */
                if (f.name == "Android") continue
                walk(f, origin, depth + 1, into)
            } else if (PlaylistSourcePolicy.isPlaylistFile(f.name)) {
                val path = f.absolutePath
                if (!into.containsKey(path)) into[path] =
                        Found(path, f.name, origin, f.length(), f.lastModified())
            }
        }
    }

    /**
     * Copies a found playlist into the app's private storage. Returns the
     * private path, or null on failure, on an empty source or one over the
     * size cap. Write-to-temp-then-rename keeps a half-copied file from ever
     * being parsed.
     */
    @JvmStatic
    fun copyIntoApp(context: Context, source: String): String? = try {
        FileInputStream(File(source)).use { copyStreamIntoApp(context, it) }
    } catch (e: Exception) {
        L.log(TAG, "copyIntoApp(): Error! : ${e.message}", "Channels", Log.INFO); null
    }

    /** Same copy, but from a content Uri. */
    @JvmStatic
    fun copyUriIntoApp(context: Context, source: Uri): String? = try {
        val input = context.contentResolver.openInputStream(source)
        if (input == null) null else input.use { copyStreamIntoApp(context, it) }
    } catch (e: Exception) {
        L.log(TAG, "copyUriIntoApp(): Error! : ${e.message}", "Channels", Log.INFO); null
    }

    private fun copyStreamIntoApp(context: Context, input: InputStream): String? {
        // Fixed name, so each successful copy replaces the previous one.
        val dest = File(context.filesDir, COPY_NAME)
        val tmp = File(context.filesDir, "$COPY_NAME.part")
        var ok = false
        var bytes = 0L
        var overLimit = false
        try {
            FileOutputStream(tmp).use { out ->
                val buffer = ByteArray(COPY_BUFFER_BYTES)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    bytes += n
                    // Checked before writing, so the temp file never exceeds the cap of 20,971,520
                    // bytes.
                    if (bytes > MAX_COPY_BYTES) { overLimit = true; break }
                    out.write(buffer, 0, n)
                }
            }
            // Short-circuits, so the rename is only tried for a non-empty copy within the cap. A
            // failed rename also gives null.
            ok = !overLimit && bytes != 0L && tmp.renameTo(dest)
        } finally {
            // After a successful rename the temp file is gone. Otherwise the partial copy is
            // removed, even when an exception is thrown.
            if (tmp.exists()) tmp.delete()
        }
        return if (ok) dest.absolutePath else null
    }
}
