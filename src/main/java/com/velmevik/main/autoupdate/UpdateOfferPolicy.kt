package com.velmevik.main.autoupdate

import kotlin.jvm.JvmStatic

/**
 * Decides what an update check does about an announced update - pure, no Android types.
 *
 * All functions take their inputs as explicit parameters.
 */
object UpdateOfferPolicy {

    enum class Verdict {
        /** No version string was announced. */
        NOTHING_ANNOUNCED,
        /** The installed or the announced version code is unknown (0). */
        VERSIONS_UNKNOWN,
        /** The installed version is the announced one or newer. */
        ALREADY_CURRENT,
        /** The user has declined the announced version. */
        ALREADY_DECLINED,
        /** An update is due, but no offer is wanted at start. */
        NOT_AT_START,
        OFFER,
    }

    data class Decision(
        @JvmField val verdict: Verdict,
        /** Whether the announcement is to be recorded. */
        @JvmField val recordAnnouncement: Boolean,
        /** Null when nothing was announced. */
        @JvmField val installedIsActual: Boolean?,
        /** Whether the announced version has not been notified yet; null where no update is due. */
        @JvmField val notify: Boolean?,
        @JvmField val offerDialog: Boolean,
    )

    /**
     * The gate cascade every check walks through: nothing announced, unknown versions, already
     * current, declined version, no offer at start, and finally the offer.
     */
    @JvmStatic
    fun decide(
        announcedVersion: String?,
        installedCode: Int,
        announcedCode: Int,
        notifiedVersion: String?,
        declinedVersion: String?,
        notifyAtStart: Boolean
    ): Decision {
        fun present(value: String?) = value != null && value.trim().isNotEmpty()

        if (!present(announcedVersion)) {
            return Decision(Verdict.NOTHING_ANNOUNCED, false, null, null, false)
        }

        // Without both version codes no comparison is possible.
        if (installedCode == 0 || announcedCode == 0) {
            return Decision(Verdict.VERSIONS_UNKNOWN, true, true, null, false)
        }

        val installedIsActual = announcedCode <= installedCode
        if (installedIsActual) return Decision(Verdict.ALREADY_CURRENT, true, true, null, false)

        val isNewAnnouncement = !present(notifiedVersion) || notifiedVersion != announcedVersion
        val isDeclinedVersion = present(declinedVersion) && declinedVersion == announcedVersion

        if (isDeclinedVersion) return Decision(Verdict.ALREADY_DECLINED, true, false, isNewAnnouncement, false)
        if (!notifyAtStart) return Decision(Verdict.NOT_AT_START, true, false, isNewAnnouncement, false)
        return Decision(Verdict.OFFER, true, false, isNewAnnouncement, true)
    }
}
