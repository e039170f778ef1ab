package com.velmevik.main.managers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.velmevik.R
import com.velmevik.main.L
import com.velmevik.main.Utils
import com.velmevik.ui.activities.main.settings.ChannelsView
import java.io.File

/**
 * Holds three name sets loaded lazily from files in the app folder. The dark and self sets are
 * replaced whole, never edited in place, so readers outside the lock always see a complete set.
 */
object ChannelLogoTone {
    @Volatile
    private var loaded = false

    // Цвета фона плитки и верха карточки лого — с ними сравниваются пиксели знака
    private val dark: Int by lazy { Utils.getColor(R.color.anyplayer2_channel_tile_bg) }
    private val white: Int by lazy { Utils.getColor(R.color.anyplayer2_logo_card_top) }

    // Снимок имён, которым нужна тёмная карточка; заменяется целиком
    @Volatile
    private var darkNames: Set<String> = emptySet()

    // Снимок имён, лого которых само задаёт карточку; заменяется целиком
    @Volatile
    private var selfNames: Set<String> = emptySet()

    // Уже измеренные лого — и тёмные, и светлые. «Имя ∉ darkNames» признаком
    // «измерено» быть не может: светлое имя туда тоже не попадает
    private val measured = HashSet<String>()

    @JvmStatic
    fun needsDarkCard(fileName: String?): Boolean {
        if (Utils.isEmpty(fileName)) return false
        // The first query loads the files. load() checks the flag again under the lock, so racing
        // callers load only once.
        if (!loaded) load()
        return darkNames.contains(fileName)
    }

    // Своя карточка — лого целиком рисует плитку само
    @JvmStatic
    fun isSelfCard(fileName: String?): Boolean {
        if (Utils.isEmpty(fileName)) return false
        if (!loaded) load()
        return selfNames.contains(fileName)
    }

    private class Tone(val dark: Boolean, val selfCard: Boolean)

    // Записать замер и перевыпустить снимки; имя отмечается как измеренное
    fun remember(name: String, bitmap: Bitmap) {
        /**
         * measure() gives null for a zero-size bitmap or a logo with too little ink. The name is
         * then left unchanged here.
         */
        val tone = measure(bitmap) ?: return
        synchronized(measured) {
            measured.add(name)
            // The new set is built as a copy and then swapped in, so a reader holding the old
            // snapshot never sees it change.
            val updated = HashSet(darkNames)
            if (tone.dark) updated.add(name) else updated.remove(name)
            darkNames = updated
            val updatedSelf = HashSet(selfNames)
            if (tone.selfCard) updatedSelf.add(name) else updatedSelf.remove(name)
            selfNames = updatedSelf
        }
    }

    // Замерить и запомнить ещё не измеренные имена, если лого включены
    fun fill(names: Collection<String>) {
        if (!ChannelsView.logosEnabled()) return
        if (!loaded) load()

        val base = Utils.getAppImagesPath()
        if (Utils.isEmpty(base)) return

        // The list is taken under the lock, but decoding runs outside it so queries are not
        // blocked.
        val todo = synchronized(measured) {
            ChannelLogoTonePolicy.namesToMeasure(names, measured, darkNames, selfNames)
        }
        if (todo.isEmpty()) return

        val started = System.currentTimeMillis()
        var done = 0
        for (name in todo) {
            // The base path is joined to the prefix with no separator, so the name follows base
            // directly.
            val file = File("${base}110_$name")
            if (!file.exists()) continue
            // Any decode failure, out of memory included, skips the name. The name stays
            // unmeasured and is tried again on the next fill.
            val bitmap = try {
                BitmapFactory.decodeFile(file.path)
            } catch (_: Throwable) {
                null
            }
            if (bitmap == null) continue
            remember(name, bitmap)
            // The pixels have already been read, so the bitmap is freed at once instead of waiting
            // for the garbage collector.
            bitmap.recycle()
            // The name is marked even when remember() stored nothing, so a logo with no mark is
            // not decoded again.
            synchronized(measured) { measured.add(name); done++ }
        }
        if (done == 0) return

        // Files are rewritten only when at least one logo was decoded.
        flush()
        L.log(
            LOG_TAG,
            "подложки знаков: замерено $done из ${todo.size}, " +
                "тёмная карточка у ${darkNames.size}, своя карточка у ${selfNames.size}, " +
                "${System.currentTimeMillis() - started} мс",
            LOGO_SYNC_TAG
        )
    }

    fun reset() {
        synchronized(measured) {
            measured.clear()
            darkNames = emptySet()
            selfNames = emptySet()
        }
        // Setting loaded stops a later query from bringing back the cleared sets from the files in
        // this process.
        loaded = true
    }

    // Сохранить наборы имён в файлы папки приложения
    fun flush() {
        val base = Utils.getAppFilesPath()
        if (Utils.isEmpty(base)) return
        // The volatile snapshots are written without the lock. The measured set is copied under
        // the lock because it is changed in place.
        write(base!!, FILE_NAME, darkNames)
        write(base, SELF_FILE_NAME, selfNames)
        val measuredCopy = synchronized(measured) { HashSet(measured) }
        write(base, MEASURED_FILE_NAME, measuredCopy)
    }

    private fun write(base: String, name: String, names: Set<String>) {
        try {
            File(base, name).writeText(names.joinToString("\n"))
        } catch (e: Exception) {
            L.log(LOG_TAG, "подложки знаков: $name не записался — ${e.message}", LOGO_SYNC_TAG)
        }
    }

    private fun load() {
        synchronized(measured) {
            if (loaded) return
            // The flag is set once reading ends, even after a missing folder or a failed read, so
            // those are not retried on every call.
            try {
                val base = Utils.getAppFilesPath()
                if (Utils.isEmpty(base)) return

                // Устаревший файл не читаем, а удаляем
                val legacy = File(base, LEGACY_FILE_NAME)
                if (legacy.exists()) {
                    legacy.delete()
                }

                darkNames = read(base!!, FILE_NAME)
                selfNames = read(base, SELF_FILE_NAME)
                measured.addAll(read(base, MEASURED_FILE_NAME))
            } finally {
                loaded = true
            }
        }
    }

    private fun read(base: String, name: String): Set<String> {
        val file = File(base, name)
        if (!file.exists()) return emptySet()
        return try {
            // One name per line, matching write(). Empty lines are dropped, so an empty file gives
            // an empty set.
            file.readLines().filter { it.isNotEmpty() }.toHashSet()
        } catch (e: Exception) {
            L.log(LOG_TAG, "подложки знаков: $name не прочитался — ${e.message}", LOGO_SYNC_TAG)
            emptySet()
        }
    }

    // Считает непрозрачные точки и сколько из них почти сливается с тёмной и с
    // белой подложкой; выбор карточки — за ChannelLogoTonePolicy
    private fun measure(bitmap: Bitmap): Tone? {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) return null

        // Red, green and blue channels of the ARGB colour ints. The alpha of the backgrounds is
        // ignored.
        val darkR = (dark shr 16) and 0xFF
        val darkG = (dark shr 8) and 0xFF
        val darkB = dark and 0xFF
        val whiteR = (white shr 16) and 0xFF
        val whiteG = (white shr 8) and 0xFF
        val whiteB = white and 0xFF

        var ink = 0
        var seen = 0
        // Непрозрачные точки, близкие по цвету к тёмной и к белой подложке
        var drownDark = 0
        var drownWhite = 0

        // Only every SAMPLE_STEP-th row and column is sampled. For example, a 100×100 bitmap gives
        // 50×50 = 2500 samples.
        val row = IntArray(width)
        var y = 0
        while (y < height) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1)
            var x = 0
            while (x < width) {
                val pixel = row[x]
                // Transparent samples count here too, so ink / seen is the share of opaque
                // samples.
                seen++
                if (pixel ushr 24 >= INK_ALPHA) {
                    ink++
                    val r = (pixel shr 16) and 0xFF
                    val g = (pixel shr 8) and 0xFF
                    val b = pixel and 0xFF
                    if (near(r - darkR, g - darkG, b - darkB)) drownDark++
                    if (near(r - whiteR, g - whiteG, b - whiteB)) drownWhite++
                }
                x += SAMPLE_STEP
            }
            y += SAMPLE_STEP
        }

        return when (ChannelLogoTonePolicy.cardFor(ink, seen, drownDark, drownWhite)) {
            ChannelLogoTonePolicy.Card.EMPTY -> null
            ChannelLogoTonePolicy.Card.SELF -> Tone(dark = false, selfCard = true)
            ChannelLogoTonePolicy.Card.DARK -> Tone(dark = true, selfCard = false)
            ChannelLogoTonePolicy.Card.LIGHT -> Tone(dark = false, selfCard = false)
        }
    }

    // Взвешенное расстояние между цветами меньше порога
    private fun near(dr: Int, dg: Int, db: Int): Boolean =
        2 * dr * dr + 4 * dg * dg + 3 * db * db < NEAR_SQUARE

    private const val FILE_NAME = "channel_logo_card"
    private const val LEGACY_FILE_NAME = "channel_logo_tone"
    private const val MEASURED_FILE_NAME = "channel_logo_measured"
    private const val SELF_FILE_NAME = "channel_logo_self"

    private const val SAMPLE_STEP = 2
    private const val INK_ALPHA = 0x80

    // Порог квадрата взвешенного расстояния: 120²
    private const val NEAR_SQUARE = 120 * 120

    private const val LOG_TAG = "ChannelLogoTone"
    private const val LOGO_SYNC_TAG = "LOGOSYNC"
}
