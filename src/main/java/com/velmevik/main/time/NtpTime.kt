/*
 * Stores the NTP settings and runs one-shot client time syncs against a selected server. The
 * server list is a fixed default list plus a semicolon-separated custom preference, whose entries
 * are canonicalized as IPv4, IPv6 or DNS names and rewritten whenever the stored text differs.
 * Preference writes and the single active SyncRun are guarded by syncLock. When the selection
 * changes or syncing is disabled, the active run is invalidated under the lock, and its socket is
 * handed back so the caller closes it after leaving the lock. Each run carries a rising generation
 * number passed to AnyPlayer2Time, and only the run still active when a reply arrives may store
 * its offset and notify callbacks.
 */
package com.velmevik.main.time

import com.velmevik.main.Utils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale

object NtpTime {
    const val PREF_ENABLED = "anyplayer2_ntp_enabled"
    const val PREF_SERVER = "anyplayer2_ntp_server"
    const val PREF_CUSTOM = "anyplayer2_ntp_custom"
    const val PREF_LAST_SYNC = "anyplayer2_ntp_last_sync"
    const val PREF_LAST_SYNC_FORMAT = "anyplayer2_ntp_last_sync_format"
    const val PREF_LAST_OFFSET = "anyplayer2_ntp_last_offset"

    private const val ENABLED_VALUE = "1"
    private const val DISABLED_VALUE = "0"
    /**
     * Marker saved beside the last-sync time; lastSyncMs returns 0 unless this exact marker is
     * stored.
     */
    private const val LAST_SYNC_APP_LOCAL_V1 = "app_local_v1"
    private const val PORT = 123
    private const val PACKET_SIZE = 48
    private const val TIMEOUT_MS = 5000
    /**
     * Byte offsets of the 64-bit originate, receive and transmit timestamps inside the 48-byte NTP
     * packet.
     */
    private const val ORIGINATE_OFFSET = 24
    private const val RECEIVE_OFFSET = 32
    private const val TRANSMIT_OFFSET = 40

    private val DEFAULT_SERVERS = listOf(
        "pool.ntp.org",
        "",
        "time.google.com",
        "time.cloudflare.com",
        "time.windows.com"
    )
    /**
     * Guards the three fields below and every preference read-modify-write in this object.
     */
    private val syncLock = Any()
    /**
     * nextGeneration only grows; latestGeneration is the generation of the newest started run, and
     * -1 until one starts.
     */
    private var nextGeneration: Long = 0
    private var latestGeneration: Long = -1
    /**
     * The run whose callbacks are still pending; it is set to null on completion or invalidation.
     */
    private var activeRun: SyncRun? = null

    data class Result(val offsetMs: Long, val roundTripMs: Long, val server: String)

    data class ServerSnapshot(
        val servers: List<String>,
        val selected: String
    )

    /**
     * Any stored value other than DISABLED_VALUE counts as enabled.
     */
    @JvmStatic
    fun enabled(): Boolean = Utils.getStringPref(PREF_ENABLED) != DISABLED_VALUE

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        val socketToClose = synchronized(syncLock) {
            Utils.putStringPref(PREF_ENABLED, if (enabled) ENABLED_VALUE else DISABLED_VALUE)
            // Disabling invalidates the active run; if that run holds a socket, the block returns
            // it at once, otherwise it falls through and also cancels latestGeneration.
            if (!enabled) activeRun?.let(::invalidateRunLocked)?.also {
                return@synchronized it
            }
            if (!enabled) AnyPlayer2Time.cancelNtpSync(latestGeneration)
            null
        }
        // Closing the socket outside the lock makes a blocked receive in the worker thread throw,
        // which ends that request.
        socketToClose?.close()
    }

    @JvmStatic
    fun servers(): List<String> = synchronized(syncLock) { serversLocked() }

    @JvmStatic
    fun customServers(): List<String> = synchronized(syncLock) { customServersLocked() }

    @JvmStatic
    fun serverSnapshot(): ServerSnapshot {
        val transition = synchronized(syncLock) {
            // The list and the selection are read in one lock hold, so the selected host is always
            // one of the listed servers.
            val servers = serversLocked()
            val selected = normalizeServerLocked(Utils.getStringPref(PREF_SERVER), servers)
            SnapshotTransition(ServerSnapshot(servers, selected.host), selected.socketToClose)
        }
        transition.socketToClose?.close()
        return transition.snapshot
    }

    private data class SnapshotTransition(
        val snapshot: ServerSnapshot,
        val socketToClose: DatagramSocket?
    )

    private fun serversLocked(): List<String> = DEFAULT_SERVERS + customServersLocked()

    private fun customServersLocked(): List<String> {
        val raw = Utils.getStringPref(PREF_CUSTOM)
        if (Utils.isEmpty(raw)) return emptyList()
        val canonical = raw
            .split(";")
            .mapNotNull(::canonicalHost)
            .filterNot { candidate -> DEFAULT_SERVERS.any { it.equals(candidate, true) } }
            .distinct()
        val serialized = canonical.joinToString(";")
        if (raw != serialized) Utils.putStringPref(PREF_CUSTOM, serialized)
        return canonical
    }

    @JvmStatic
    fun addCustomServer(host: String?): Boolean {
        val value = canonicalHost(host) ?: return false
        return synchronized(syncLock) {
            // Hosts already present as a default or a custom entry are rejected case-insensitively
            // with false, the same as invalid input.
            if (serversLocked().any { it.equals(value, true) }) return false
            Utils.putStringPref(PREF_CUSTOM, (customServersLocked() + value).joinToString(";"))
            true
        }
    }

    @JvmStatic
    fun removeCustomServer(host: String) {
        val selected = synchronized(syncLock) {
            val normalizedHost = canonicalHost(host)
            // If host does not canonicalize, normalizedHost is null, nothing matches, and the list
            // is only re-saved in canonical form.
            val next = customServersLocked().filterNot { it.equals(normalizedHost, true) }
            Utils.putStringPref(PREF_CUSTOM, next.joinToString(";"))
            // Re-validates the stored selection, so removing the selected server falls back to the
            // first default and invalidates a run on the removed host.
            normalizeServerLocked(Utils.getStringPref(PREF_SERVER))
        }
        selected.socketToClose?.close()
    }

    /**
     * A colon routes to IPv6 and only digits and dots route to IPv4; everything else is a DNS name
     * with one trailing dot stripped, so "1.2.3.4." fails as IPv4 instead.
     */
    private fun canonicalHost(input: String?): String? {
        val value = input?.trim()?.lowercase(Locale.ROOT) ?: return null
        if (value.isEmpty()) return null
        if (':' in value) return canonicalIpv6(value)
        if (isAsciiDigitsAndDots(value)) return canonicalIpv4(value)
        val host = if (value.endsWith('.')) value.removeSuffix(".") else value
        return canonicalDns(host)
    }

    private fun isAsciiDigit(value: Char): Boolean = value in '0'..'9'
    private fun isAsciiAlpha(value: Char): Boolean = value in 'a'..'z'
    private fun isAsciiAlphanumeric(value: Char): Boolean =
        isAsciiAlpha(value) || isAsciiDigit(value)

    private fun isAsciiDigitsAndDots(value: String): Boolean =
        value.all { isAsciiDigit(it) || it == '.' }

    private fun canonicalIpv4(value: String): String? {
        val octets = value.split('.')
        if (octets.size != 4) return null
        if (octets.any { part -> part.isEmpty() || !part.all(::isAsciiDigit) }) return null
        val numbers = octets.map { part -> part.toIntOrNull() ?: return null }
        if (numbers.any { octet -> octet !in 0..255 }) return null
        return numbers.joinToString(".")
    }

    /**
     * Accepts up to 253 characters of labels 1 to 63 long, made of a-z, 0-9 and inner hyphens, and
     * returns the input unchanged; letters were already lowercased by canonicalHost.
     */
    private fun canonicalDns(value: String): String? {
        if (value.length > 253) return null
        return value.split('.').takeIf { labels ->
            labels.all { label ->
                label.isNotEmpty() && label.length <= 63 &&
                    isAsciiAlphanumeric(label.first()) && isAsciiAlphanumeric(label.last()) &&
                    label.all { c -> isAsciiAlphanumeric(c) || c == '-' }
            }
        }?.let { value }
    }

    private fun canonicalIpv6(input: String): String? {
        if (input.isEmpty() || input.contains('[') || input.contains(']')) return null
        var value = input
        if ('.' in value) {
            val split = value.lastIndexOf(':')
            if (split < 0) return null
            val ipv4 = canonicalIpv4(value.substring(split + 1)) ?: return null
            val octets = ipv4.split('.').map(String::toInt)
            value = value.substring(0, split + 1) +
                ((octets[0] shl 8) or octets[1]).toString(16) +
                ":" +
                ((octets[2] shl 8) or octets[3]).toString(16)
        }
        // Any dot left over is invalid, and a valid address needs at least two colons.
        if ('.' in value || value.count { it == ':' } < 2) return null
        val compress = value.indexOf("::")
        // More than one "::" is rejected, and so is ":::", because its first and last "::" sit at
        // different indexes.
        if (compress != value.lastIndexOf("::")) return null
        val left = if (compress >= 0) value.substring(0, compress) else value
        val right = if (compress >= 0) value.substring(compress + 2) else ""
        val leftGroups = if (left.isEmpty()) emptyList() else left.split(':')
        val rightGroups = if (right.isEmpty()) emptyList() else right.split(':')
        // Without "::" there must be exactly 8 groups; with it at most 7 explicit groups, so "::"
        // always stands for at least one zero group.
        if ((compress < 0 && leftGroups.size != 8) ||
            (compress >= 0 && leftGroups.size + rightGroups.size >= 8)
        ) return null

        // Each group must be 1 to 4 lowercase hex digits, so a lone leading or trailing colon
        // yields an empty group and fails.
        fun parse(groups: List<String>): List<Int>? = groups.map { group ->
            if (group.isEmpty() || group.length > 4 ||
                !group.all { c -> isAsciiDigit(c) || c in 'a'..'f' }
            ) return null
            group.toIntOrNull(16) ?: return null
        }

        val head = parse(leftGroups) ?: return null
        val tail = parse(rightGroups) ?: return null
        // Zeros fill the gap left by "::" so the list always has 8 groups before compression.
        val groups = head + List(8 - head.size - tail.size) { 0 } + tail
        return compressIpv6(groups)
    }

    // Replaces the longest run of at least two zero groups with "::".
    private fun compressIpv6(groups: List<Int>): String {
        // Ties keep the first run because the length comparison is strict; e.g. 1,0,0,2,0,0,3,4
        // compresses to "1::2:0:0:3:4".
        var bestStart = -1
        var bestLength = 0
        var index = 0
        while (index < groups.size) {
            if (groups[index] != 0) {
                index++
                continue
            }
            val start = index
            while (index < groups.size && groups[index] == 0) index++
            if (index - start > bestLength && index - start >= 2) {
                bestStart = start
                bestLength = index - start
            }
        }
        return buildString {
            var written = 0
            while (written < groups.size) {
                if (written == bestStart) {
                    append("::")
                    written += bestLength
                } else {
                    // After "::" the last character is already a colon, so no extra separator is
                    // added; a single zero group prints as "0".
                    if (isNotEmpty() && last() != ':') append(':')
                    append(groups[written].toString(16))
                    written++
                }
            }
        }
    }

    @JvmStatic
    fun server(): String {
        val selected = synchronized(syncLock) {
            // Reading the server also saves a fallback if the stored one is gone and may
            // invalidate a run on another host.
            normalizeServerLocked(Utils.getStringPref(PREF_SERVER))
        }
        selected.socketToClose?.close()
        return selected.host
    }

    @JvmStatic
    fun setServer(host: String?) {
        // An unknown or invalid host selects and stores the first default server.
        val selected = synchronized(syncLock) { normalizeServerLocked(host) }
        selected.socketToClose?.close()
    }

    @JvmStatic
    fun lastSyncMs(): Long {
        if (Utils.getStringPref(PREF_LAST_SYNC_FORMAT) != LAST_SYNC_APP_LOCAL_V1) return 0L
        return Utils.getStringPref(PREF_LAST_SYNC).toLongOrNull() ?: 0L
    }

    @JvmStatic
    fun lastOffsetMs(): Long = Utils.getStringPref(PREF_LAST_OFFSET).toLongOrNull() ?: 0L

    @JvmStatic
    fun sync(host: String, callback: (Result?, String?) -> Unit) =
        syncInternal(host, callback)

    @JvmStatic
    fun syncSelected(callback: (Result?, String?) -> Unit) =
        syncInternal(null, callback)

    private fun syncInternal(host: String?, callback: (Result?, String?) -> Unit) {
        val (run, socketToClose) = synchronized(syncLock) {
            if (!enabledLocked()) {
                return@synchronized Pair(null, null)
            }
            // An explicit host is validated against the list like a stored one, and it becomes the
            // saved selection.
            val selected = normalizeServerLocked(host ?: Utils.getStringPref(PREF_SERVER))

            // A live run for the same host absorbs the new callback, and the non-local return
            // leaves syncInternal without starting another thread.
            activeRun?.let { active ->
                if (!active.cancelled && active.host.equals(selected.host, true)) {
                    active.callbacks += callback
                    return
                }
            }
            // Uses the socket from normalizeServerLocked's invalidation, otherwise invalidates any
            // run still active so the new run replaces it.
            val closeForTransition = selected.socketToClose
                ?: activeRun?.let(::invalidateRunLocked)
            nextGeneration += 1
            SyncRun(nextGeneration, selected.host, mutableListOf(callback)).also { created ->
                activeRun = created
                latestGeneration = created.generation
                AnyPlayer2Time.beginNtpSync(created.generation)
            }.let { created -> created to closeForTransition }
        }
        socketToClose?.close()
        // When disabled, the callback still runs on a new thread, so callers are always notified
        // asynchronously.
        if (run == null) {
            Thread {
                callback(null, "NTP sync disabled")
            }.start()
            return
        }

        Thread {
            var result: Result? = null
            var error: String? = null
            try {
                result = request(run)
            } catch (e: Exception) {
                // The error text falls back to the exception's simple class name when it has no
                // message.
                error = e.message ?: e.javaClass.simpleName
            }
            val completion = result
            val callbacks = synchronized(syncLock) {
                // Only the current, still valid run may store its offset and notify callbacks.
                if (activeRun !== run || run.cancelled || !enabledLocked()) return@Thread
                activeRun = null
                // A result whose offset AnyPlayer2Time accepts is persisted; a rejected result
                // returns without callbacks, while a failed request notifies every callback with a
                // null result and the error.
                if (completion != null &&
                    AnyPlayer2Time.saveNtpOffset(completion.offsetMs, run.generation)
                ) {
                    Utils.putStringPref(PREF_LAST_SYNC, AnyPlayer2Time.nowMs().toString())
                    Utils.putStringPref(PREF_LAST_SYNC_FORMAT, LAST_SYNC_APP_LOCAL_V1)
                    Utils.putStringPref(PREF_LAST_OFFSET, completion.offsetMs.toString())
                } else if (completion != null) return@Thread
                run.callbacks.toList()
            }
            // Callbacks run outside the lock on the worker thread, and every one receives the same
            // result and error.
            callbacks.forEach { it(result, error) }
        }.start()
    }

    @JvmStatic
    fun syncIfEnabled() {
        if (!enabled()) {
            return
        }
        // syncInternal checks the enabled flag again under the lock, and the callback here ignores
        // the outcome.
        syncSelected { _, _ -> }
    }

    private data class SelectedServer(val host: String, val socketToClose: DatagramSocket?)

    private class SyncRun(
        val generation: Long,
        val host: String,
        val callbacks: MutableList<(Result?, String?) -> Unit>
    ) {
        @Volatile var cancelled = false
        @Volatile var socket: DatagramSocket? = null
    }

    /**
     * Returns the run's socket rather than closing it, so callers can close it after releasing
     * syncLock.
     */
    private fun invalidateRunLocked(run: SyncRun): DatagramSocket? {
        run.cancelled = true
        if (activeRun === run) activeRun = null
        AnyPlayer2Time.cancelNtpSync(run.generation)
        return run.socket
    }

    private fun enabledLocked(): Boolean =
        Utils.getStringPref(PREF_ENABLED) != DISABLED_VALUE

    /**
     * Matches the canonical candidate case-insensitively against the available servers, falling
     * back to the first default; it writes the preference only on change and invalidates an active
     * run on any other host.
     */
    private fun normalizeServerLocked(
        candidate: String?,
        availableServers: List<String> = serversLocked()
    ): SelectedServer {
        val normalized = canonicalHost(candidate)
        val selected = availableServers.firstOrNull {
            it.equals(normalized, true)
        } ?: DEFAULT_SERVERS.first()
        if (Utils.getStringPref(PREF_SERVER) != selected) {
            Utils.putStringPref(PREF_SERVER, selected)
        }
        var socketToClose: DatagramSocket? = null
        activeRun?.let { active ->
            if (!active.host.equals(selected, true)) {
                socketToClose = invalidateRunLocked(active)
            }
        }
        return SelectedServer(selected, socketToClose)
    }

    private fun request(run: SyncRun): Result {
        val buffer = ByteArray(PACKET_SIZE)
        buffer[0] = 0x1b // 00 011 011: LI=0, VN=3, Mode=client.
        DatagramSocket().use { socket ->
            run.socket = socket
            try {
                if (run.cancelled) throw InterruptedException("NTP sync cancelled")
                // receive throws a SocketTimeoutException after 5000 ms without a reply.
                socket.soTimeout = TIMEOUT_MS
                val address = InetAddress.getByName(run.host)
                val clientSend = System.currentTimeMillis()
                // The client send time goes into the transmit field, which a server echoes back in
                // the originate field read below.
                NtpProtocol.writeTimestamp(buffer, TRANSMIT_OFFSET, clientSend)
                socket.send(DatagramPacket(buffer, buffer.size, address, PORT))
                // The reply overwrites the same 48-byte buffer that was sent.
                socket.receive(DatagramPacket(buffer, buffer.size))
                val clientReceive = System.currentTimeMillis()
                val originate = NtpProtocol.readTimestamp(buffer, ORIGINATE_OFFSET)
                val receive = NtpProtocol.readTimestamp(buffer, RECEIVE_OFFSET)
                val transmit = NtpProtocol.readTimestamp(buffer, TRANSMIT_OFFSET)
                if (transmit == 0L) throw IllegalStateException("empty NTP response")
                return resultFromResponse(originate, receive, transmit, clientReceive, run.host)
            } finally {
                // Clearing the socket keeps a later invalidation from handing back a socket that
                // use has closed.
                run.socket = null
            }
        }
    }

    internal fun resultFromResponse(
        originateMs: Long,
        receiveMs: Long,
        transmitMs: Long,
        responseMs: Long,
        server: String
    ): Result {
        // The pair from exchange supplies the offset first and the round trip second, in the order
        // Result takes them.
        val exchange = NtpProtocol.exchange(originateMs, receiveMs, transmitMs, responseMs)
        return Result(exchange.first, exchange.second, server)
    }
}
