/*
 * Downloads ZIP archives of channel logos, one per pack, and writes only the requested file names
 * into the image cache at each of the pack's widths, with the width as a file-name prefix. sync
 * collects the names and records them as the latest request under a lock. LogoPackRerun then
 * either starts a run on the single background executor or leaves the request pending. After each
 * run, finish may start another run, which reads the latest request again. For each pack, a run
 * asks the server for a version stamp and skips the pack if a stored Done record still matches;
 * otherwise it downloads, unpacks and commits the stamp chosen by ChannelLogoPackCompletion.
 */
package com.velmevik.main.managers

import android.graphics.BitmapFactory
import com.velmevik.IPTVApplication
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Project
import com.velmevik.main.Utils
import com.velmevik.ui.activities.main.settings.ChannelsView
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Доставка знаков каналов: для каждого разрешения сервер отдаёт ZIP-архив, из которого
 * раскладываются в кеш изображений только файлы, запрошенные через [sync], во всех размерах пакета.
 * Версия архива запоминается отдельно для каждого пакета и только после раскладки.
 */
object ChannelLogoPack {
    private const val LOG_TAG = "ChannelLogoPack"
    private const val LOGO_SYNC_TAG = "LOGOSYNC"

    /**
     * Preference keys, one per pack, under which the Done record of the last committed layout is
     * stored.
     */
    private const val PREF_PACK_STAMP = "channel_logo_pack_stamp"
    private const val PREF_PACK_SQUARE_STAMP = "channel_logo_pack_square_stamp"

    /**
     * Timeouts in milliseconds, shared by the HEAD version check and the archive download.
     */
    private const val CONNECT_TIMEOUT_MS = 20000
    private const val READ_TIMEOUT_MS = 60000

    /** Доля полосы прогресса, отданная закачке; остаток — раскладке. */
    private const val DOWNLOAD_SHARE = 0.5f

    /**
     * Один архив знаков.
     *
     * [sizes] — размеры, в которых раскладывается каждый знак; первая величина каждой пары — ширина,
     * она входит в имя файла в кеше.
     */
    private class Pack(
        val url: String,
        val sizes: Array<IntArray>,
        val stampPref: String,
        val measureTone: Boolean,
    )

    /**
     * Packs are processed in this order. The first writes each logo twice, for example as
     * "110_x.png" and "205_x.png", and feeds ChannelLogoTone; the second writes only "210_x.png".
     */
    private val PACKS: Array<Pack> by lazy {
        arrayOf(
            Pack(
                url = "https://v2.logos.example/picons/336x192.zip",
                sizes = arrayOf(intArrayOf(110, 59), intArrayOf(205, 110)),
                stampPref = PREF_PACK_STAMP,
                measureTone = true,
            ),
            Pack(
                url = "https://v2.logos.example/picons/420x420.zip",
                sizes = arrayOf(intArrayOf(210, 210)),
                stampPref = PREF_PACK_SQUARE_STAMP,
                measureTone = false,
            ),
        )
    }

    /**
     * One thread means runs never overlap, which is what lets progressShown and the fixed
     * temporary archive name go without locking.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Состояние очереди меняется из разных потоков, поэтому всё под одной блокировкой.
    private val queueLock = Any()
    /**
     * Replaced by each LogoPackRerun.request and finish call; it decides whether a new run may
     * start now or must wait.
     */
    private var queue = LogoPackRerun.State()
    /**
     * Holds only the newest request, so several requests arriving during one run collapse into a
     * single follow-up run with the last set.
     */
    private var lastWanted: HashSet<String>? = null
    private var lastRefreshExisting = false
    // Whether this run has shown its progress; only the executor thread touches it.
    private var progressShown = false

    /**
     * Разложить знаки для переданных имён файлов. Если прогон уже идёт, заявка запоминается
     * и выполняется после него.
     *
     * @param refreshExisting перезаписать уже лежащие файлы.
     */
    @JvmStatic
    fun sync(fileNames: Collection<String>, refreshExisting: Boolean) {
        // Registers the periodic participant on every call, before any early return.
        registerHourlyCheck()

        // Blank names are dropped and duplicates collapse into the set.
        val wanted = HashSet<String>()
        for (fileName in fileNames) if (!Utils.isEmpty(fileName)) wanted.add(fileName)

        // With nothing to lay out, the status entry is removed and no run is requested.
        if (wanted.isEmpty()) {
            AppStatusManager.shared().remove("channel_icons")
            return
        }

        // The request is stored before LogoPackRerun is asked, so a deferred rerun picks up this
        // set even when startNow is false.
        val startNow = synchronized(queueLock) {
            lastWanted = wanted
            lastRefreshExisting = refreshExisting
            LogoPackRerun.request(queue).also { queue = it.state }.startNow
        }
        if (!startNow) {
            L.log(LOG_TAG, "архив знаков уже раскладывается — заявка повторится после текущей", LOGO_SYNC_TAG)
            return
        }

        submit()
    }

    private fun submit() {
        // Reads the latest request under the lock; if none was ever recorded, submit returns
        // without queuing anything.
        val (wanted, refreshExisting) = synchronized(queueLock) {
            val wanted = lastWanted ?: return
            wanted to lastRefreshExisting
        }

        executor.execute {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            try {
                run(wanted, refreshExisting)
                // Runs only after run returns normally; if run throws, this is skipped.
                ChannelLogoTone.fill(wanted)
            } catch (e: Throwable) {
                // Catches any Throwable and removes the status entry so that a half-drawn progress
                // bar does not stay on screen.
                L.log(LOG_TAG, "архив знаков: сорвалось — ${e.javaClass.simpleName}: ${e.message}", LOGO_SYNC_TAG)
                AppStatusManager.shared().remove("channel_icons")
            } finally {
                // Если за время прогона пришла новая заявка — запустить её.
                val again = synchronized(queueLock) {
                    // Placed in finally so that a failed run still releases the queue; when
                    // another request arrived meanwhile, startNow is true.
                    LogoPackRerun.finish(queue).also { queue = it.state }.startNow
                }
                // Called from the executor thread, so the next task only queues behind the current
                // one and starts after it returns.
                if (again) submit()
            }
        }
    }

    /** Периодическая проверка (раз в 15 минут и при выходе на передний план) знаков текущих каналов. */
    private fun registerHourlyCheck() {
        HourlyDataMaintenance.register(object : HourlyDataMaintenance.Participant {
            override fun id(): String = "channel-logo-packs"
            override fun periodMs(): Long = 900000L
            override fun checksOnForeground(): Boolean = true

            // Goes through the image manager with refreshExisting false, so existing files are
            // kept unless a pack is laid out for the first time or has a new version.
            override fun checkForUpdate() {
                val channels = ChannelsManager.shared().getChannels()
                if (!channels.isEmpty()) {
                    Project.getProject().getImageManager().syncChannelIcons(channels, false)
                }
            }
        })
    }

    private fun run(wanted: HashSet<String>, refreshExisting: Boolean) {
        val imagesPath = Utils.getAppImagesPath()
        // Without an image directory nothing is touched, not even the status entry.
        if (Utils.isEmpty(imagesPath)) return

        // Reset at the start of each run so that only this run's progress counts.
        progressShown = false
        var laidAny = false
        // Every pack is tried, even after an earlier one is skipped or fails to download.
        for ((packIndex, pack) in PACKS.withIndex()) {
            if (runPack(pack, wanted, refreshExisting, imagesPath, packIndex, PACKS.size)) laidAny = true
        }

        // Если хоть один архив разложен — сбросить кеш превью в памяти и показать итог.
        if (!laidAny) {
            // Only this run's progress is taken down, not an earlier run's completion message.
            if (progressShown) AppStatusManager.shared().remove("channel_icons")
            return
        }
        // Dropped so that previews already in memory are reloaded from the newly written files.
        Project.getProject().getImageManager().clearMemoryCache()

        // A name counts as ready only when every width of every pack exists. For example, 10
        // wanted names with 8 complete gives "8 of 10" with 2 without a logo.
        val ready = wanted.count { laidFully(imagesPath, it) }
        showComplete(ready, wanted.size, wanted.size - ready)
    }

    /**
     * Один архив. Пропускается, если версия на сервере та же, состав тот же и недостающих файлов
     * не больше, чем было после прошлой раскладки.
     *
     * @return был ли архив скачан и разложен.
     */
    private fun runPack(pack: Pack, wanted: HashSet<String>, refreshExisting: Boolean, imagesPath: String,
                         packIndex: Int, packCount: Int): Boolean {
        // Counts names lacking at least one width; a logo present at 110 but not at 205 is
        // missing.
        val missing = wanted.count { fileName ->
            pack.sizes.any { !File(cachePath(imagesPath, it[0], fileName)).exists() }
        }

        // An empty stamp means the HEAD request failed; newVersion is then false and the match
        // check below cannot skip the pack.
        val stamp = remoteStamp(pack.url)

        val done = Done.read(pack.stampPref)
        // No readable record means nothing was committed before, so every file is overwritten.
        val firstPack = done == null
        val newVersion = done != null && !Utils.isEmpty(stamp) && done.stamp != stamp
        val overwrite = refreshExisting || firstPack || newVersion
        // Skips when the stamp and the hash of the name set are unchanged and no more files are
        // missing than were absent last time. For example, absent 3 and missing 3 skips, while
        // missing 4 proceeds.
        if (done != null && !Utils.isEmpty(stamp) && done.matches(stamp, wanted, missing)) {
            L.log(LOG_TAG, "архив знаков ${pack.url}: разложен, версия та же, " +
                "без знака ${done.absent} из ${wanted.size}", LOGO_SYNC_TAG)
            return false
        }
        // Nothing missing and no reason to overwrite: the download is avoided.
        if (missing == 0 && !overwrite) return false

        // Прогресс показывается только при полной перезаписи.
        val visible = overwrite
        L.log(LOG_TAG,
            "архив знаков ${pack.url}: каналов ${wanted.size}, без файлов $missing, " +
                "первая раскладка $firstPack, новая версия $newVersion",
            LOGO_SYNC_TAG)

        // A failed download returns false without touching the stored record.
        val archive = download(pack.url, visible, packIndex, packCount, wanted.size) ?: return false

        // Tone data is cleared only when every logo will be rewritten, and only for the pack that
        // measures tone.
        if (overwrite && pack.measureTone) ChannelLogoTone.reset()

        try {
            val report = unpack(pack, archive, wanted, imagesPath, overwrite, visible, packIndex, packCount)
            if (pack.measureTone) ChannelLogoTone.flush()

            val withoutLogo = wanted.size - report.ready
            // When this yields null, no record is written, so the next run cannot skip this pack
            // by the match check.
            val keep = ChannelLogoPackCompletion.stampToCommit(stamp, report.failedDecode, report.failedWrite)
            if (keep != null) {
                Done(keep, hash(wanted), withoutLogo).write(pack.stampPref)
            }
            L.log(LOG_TAG, "архив знаков ${pack.url}: разложено ${report.ready} из ${wanted.size} " +
                "(в архиве ${report.entries}, без знака ${wanted.size - report.ready}, " +
                "не раскодировалось ${report.failedDecode}, не записалось ${report.failedWrite})",
                LOGO_SYNC_TAG)
        } finally {
            // Deleted even when unpack throws; the exception then reaches the catch in submit.
            archive.delete()
        }
        return true
    }

    /** Лежит ли знак во всех размерах всех архивов. */
    private fun laidFully(imagesPath: String, fileName: String): Boolean = PACKS.all { pack ->
        pack.sizes.all { File(cachePath(imagesPath, it[0], fileName)).exists() }
    }

    /** Версия архива на сервере по заголовкам HEAD-запроса; пустая строка, если запрос не удался. */
    private fun remoteStamp(url: String): String {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            // HEAD fetches only headers, so the version is known without downloading the archive.
            connection.requestMethod = "HEAD"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            // The stamp is built by DataRefreshPolicy from ETag, Last-Modified and Content-Length;
            // any of them may be null.
            DataRefreshPolicy.stamp(
                connection.getHeaderField("ETag"),
                connection.getHeaderField("Last-Modified"),
                connection.getHeaderField("Content-Length"),
            )
        } catch (e: Exception) {
            // Any failure yields an empty string rather than an exception.
            L.log(LOG_TAG, "архив знаков: версию сервера не спросить — ${e.message}", LOGO_SYNC_TAG)
            ""
        } finally {
            connection?.disconnect()
        }
    }

    /** Счётчики одной раскладки. */
    private class Report {
        /**
         * Counts every non-directory entry, including files that were not requested.
         */
        var entries = 0
        /**
         * Distinct names for which every width of the pack is in place.
         */
        var ready = 0
        var failedDecode = 0
        var failedWrite = 0
    }

    /** Скачивает архив во временный файл кеша; при ошибке возвращает null. */
    private fun download(url: String, visible: Boolean, packIndex: Int, packCount: Int, files: Int): File? {
        val ctx = IPTVApplication.getAppContext()
        // Without a cache directory there is nowhere to store the archive.
        val dir = ctx.cacheDir ?: return null
        // Both packs use the same name; this is possible because packs run one after another and
        // runPack deletes the file after each.
        val tmp = File(dir, "channel_logos.zip")
        // Removes a leftover from an earlier, interrupted run.
        if (tmp.exists()) tmp.delete()
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.instanceFollowRedirects = true
            val code = connection.responseCode
            // Any status other than 200 is a failure; the finally block still disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                L.log(LOG_TAG, "архив знаков $url: сервер ответил $code", LOGO_SYNC_TAG)
                return null
            }
            // contentLength is -1 when the server does not send it, and in that case no download
            // progress is drawn.
            val total = connection.contentLength.toLong()
            var got = 0L
            var shownPercent = -1
            connection.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        got += n
                        if (visible && total > 0) {
                            // For example, 3 MB received out of 12 MB gives 25; min caps it at 100
                            // if more bytes arrive than announced.
                            val percent = min(100, (got * 100 / total).toInt())
                            // Redrawn only when the whole percent changes.
                            if (percent != shownPercent) {
                                shownPercent = percent
                                showProgress(ChannelLogoPackProgress.downloading(packIndex, packCount, percent, DOWNLOAD_SHARE))
                            }
                        }
                    }
                    out.flush()
                }
            }
            L.log(LOG_TAG, "архив знаков $url: скачано ${Utils.getSizeFromBytes(tmp.length())}", LOGO_SYNC_TAG)
            tmp
        } catch (e: Exception) {
            L.log(LOG_TAG, "архив знаков $url: загрузка сорвалась — ${e.message}", LOGO_SYNC_TAG)
            // A partial file is removed so it is never unpacked.
            tmp.delete()
            null
        } finally {
            connection?.disconnect()
        }
    }

    /** Раскладывает из архива только запрошенные файлы, каждый не более одного раза. */
    private fun unpack(pack: Pack, archive: File, wanted: HashSet<String>, imagesPath: String,
        overwrite: Boolean, visible: Boolean, packIndex: Int, packCount: Int): Report {
        val report = Report()
        val total = wanted.size

        var lastPaintTime = 0L
        // Ensures each name is written at most once, even if the archive holds it in several
        // folders.
        val ready = HashSet<String>()

        ZipInputStream(BufferedInputStream(FileInputStream(archive), 64 * 1024)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break

                if (entry.isDirectory) {
                    zip.closeEntry()
                    continue
                }

                report.entries++

                val fileName = File(entry.name).name
                // The entry's folder is stripped, so "a/b/x.png" matches the requested "x.png".
                if (!wanted.contains(fileName) || ready.contains(fileName)) {
                    zip.closeEntry()
                    continue
                }

                // Reads the whole current entry into memory.
                val bytes = zip.readBytes()
                zip.closeEntry()
                // Empty entries are skipped without counting as failures.
                if (bytes.isEmpty()) continue

                if (writeSizes(pack, bytes, fileName, imagesPath, overwrite, report)) {
                    ready.add(fileName)
                }
                report.ready = ready.size

                // Прогресс обновляется не чаще раза в полсекунды.
                val now = System.currentTimeMillis()
                if (visible && now - lastPaintTime >= 500) {
                    lastPaintTime = now
                    // Progress counts files handled, both successful and failed, against the
                    // number wanted.
                    showProgress(ChannelLogoPackProgress.laying(packIndex, packCount,
                        report.ready + report.failedDecode + report.failedWrite, total, DOWNLOAD_SHARE))
                }
            }
        }
        return report
    }

    /** Записывает знак во все размеры пакета; true, если все размеры на месте. */
    private fun writeSizes(pack: Pack, bytes: ByteArray, fileName: String, imagesPath: String,
        overwrite: Boolean, report: Report): Boolean {

        // Проверка, что картинка вообще раскодируется.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads only the dimensions, without allocating pixels, to check that the bytes are an
        // image.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            report.failedDecode++
            return false
        }

        var written = 0
        for (size in pack.sizes) {
            val destination = File(cachePath(imagesPath, size[0], fileName))
            // An existing file is kept when not overwriting and still counts as written.
            if (overwrite || !destination.exists()) {
                if (write(destination, bytes)) {
                    written++
                } else {
                    report.failedWrite++
                }
            } else {
                written++
            }
        }

        // Tone is measured only when at least one width was written, the pack measures tone, and
        // logos are enabled.
        if (written > 0 && pack.measureTone && ChannelsView.logosEnabled()) {
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (decoded == null) {
                report.failedDecode++
            } else {
                ChannelLogoTone.remember(fileName, decoded)
                // The bitmap is recycled right after remember returns.
                decoded.recycle()
            }
        }

        // A partial write returns false, so the name stays unready and a later duplicate entry may
        // retry it.
        return written == pack.sizes.size
    }

    private fun write(destination: File, bytes: ByteArray) = ChannelLogoPackAtomicWriter.write(destination, bytes)

    /**
     * Plain concatenation, so imagesPath must end with a separator: "/img/" with width 110 and
     * "x.png" gives "/img/110_x.png".
     */
    private fun cachePath(imagesPath: String, width: Int, fileName: String): String =
        "$imagesPath${width}_$fileName"

    private fun showProgress(progress: Float) {
        // Lets run tell whether it drew progress that it must take down itself.
        progressShown = true
        AppStatusManager.shared().showProgress(
            "channel_icons",
            IPTVApplication.getStringUI(R.string.status_channel_icons),
            null,
            min(1f, max(0f, progress)))
    }

    /** Итоговое сообщение, висит 5 секунд. */
    private fun showComplete(ready: Int, total: Int, withoutLogo: Int) {
        // With every logo present, the shorter message takes two numbers; otherwise the count
        // without a logo is added.
        val detail = if (withoutLogo == 0) {
            String.format(IPTVApplication.getStringUI(R.string.status_icons_complete), ready, total)
        } else {
            String.format(IPTVApplication.getStringUI(R.string.status_icons_no_logo), ready, total, withoutLogo)
        }
        AppStatusManager.shared().showMessage(
            "channel_icons",
            IPTVApplication.getStringUI(R.string.status_channel_icons),
            detail,
            false,
            5000L)
    }

    /**
     * Sorted first, so the same set gives the same value whatever order it is iterated in.
     */
    private fun hash(wanted: HashSet<String>): Int = wanted.sorted().joinToString(",").hashCode()

    /**
     * Запись о разложенном архиве: версия, хеш состава и {@code absent} — сколько каналов
     * осталось без знака после раскладки.
     */
    private class Done(val stamp: String, val playlist: Int, val absent: Int) {

        // All three conditions must hold for a pack to be skipped.
        fun matches(remoteStamp: String, wanted: HashSet<String>, missing: Int) =
            stamp == remoteStamp && playlist == hash(wanted) && missing <= absent

        fun write(pref: String) {
            // The three fields are joined with '§' and split back on the same character by read.
            Utils.putStringPref(pref, "$stamp§$playlist§$absent")
        }

        companion object {
            fun read(pref: String): Done? {
                val raw = Utils.getStringPref(pref)
                if (Utils.isEmpty(raw)) return null
                // A wrong number of parts or a non-integer field yields null, which the caller
                // treats as a first layout; a negative absent count becomes 0.
                val parts = raw.split("§")
                if (parts.size != 3) return null
                return Done(parts[0], parts[1].toIntOrNull() ?: return null, parts[2].toIntOrNull()?.coerceAtLeast(0) ?: return null)
            }
        }
    }
}
