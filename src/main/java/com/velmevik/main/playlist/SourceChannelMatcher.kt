/*
 * Pairs the previously stored channels of one source with newly loaded records and maps each
 * incoming record's index to an old channel id. match first rejects the input if records come from
 * other sources, or if old ids are non-positive or duplicated. It then runs five stages, from
 * strictest to loosest, each building keys with key. Within a stage, only keys that occur once on
 * each side can pair records. Taken flags persist across stages, so each record is paired at most
 * once, and whatever remains is reported as unmatched.
 */
package com.velmevik.main.playlist

object SourceChannelMatcher {

    class OldRecord(
        val sourceId: String,
        val channelId: Int,
        val tvgId: String,
        val streamUrl: String,
        val title: String,
    ) {
        override fun toString(): String = "OldRecord(channelId=$channelId)"
    }

    class IncomingRecord(
        val sourceId: String,
        val tvgId: String,
        val streamUrl: String,
        val title: String,
    ) {
        override fun toString(): String = "IncomingRecord()"
    }

    sealed class Outcome {
        /**
         * Keys of matchedChannelIds are positions in the incoming list, and values are old channel
         * ids.
         */
        class Matched(
            val matchedChannelIds: Map<Int, Int>,
            val unmatchedIncomingIndices: List<Int>,
            val unmatchedOldChannelIds: List<Int>,
        ) : Outcome() {
            override fun toString(): String =
                "Matched(matched=" + matchedChannelIds.size + ", unmatchedIncoming=" +
                    unmatchedIncomingIndices.size + ", unmatchedOld=" + unmatchedOldChannelIds.size + ")"
        }

        class Rejected(val reason: Reason) : Outcome() {
            override fun toString(): String = "Rejected($reason)"
        }
    }

    enum class Reason {
        MIXED_SOURCE,
        DUPLICATE_OLD_ID,
        INVALID_OLD_ID,
    }

    private enum class Stage {
        TVG_URL_TITLE,
        TVG_URL,
        TVG_TITLE,
        URL,
        TVG,
    }

    @JvmStatic
    fun match(sourceId: String, old: List<OldRecord>, incoming: List<IncomingRecord>): Outcome {
        // A blank sourceId throws IllegalArgumentException instead of returning Rejected.
        require(sourceId.isNotBlank()) { "source_id" }

        // The checks run in this order, so input that is both mixed and has bad ids reports
        // MIXED_SOURCE.
        if (old.any { it.sourceId != sourceId } || incoming.any { it.sourceId != sourceId }) {
            return Outcome.Rejected(Reason.MIXED_SOURCE)
        }

        if (old.any { it.channelId <= 0 }) {
            return Outcome.Rejected(Reason.INVALID_OLD_ID)
        }

        // For example, ids [3, 3, 5] give 2 distinct values against a size of 3, so the input is
        // rejected.
        if (old.map { it.channelId }.distinct().size != old.size) {
            return Outcome.Rejected(Reason.DUPLICATE_OLD_ID)
        }

        // These flags are indexed like old and incoming and are never reset between stages.
        val oldTaken = BooleanArray(old.size)
        val incomingTaken = BooleanArray(incoming.size)
        // Insertion order follows the stage order, then HashMap iteration order within a stage.
        val matched = linkedMapOf<Int, Int>()

        // Stages go from the strictest key to the loosest; a record matched once is not reconsidered.
        for (stage in Stage.entries) {
            // Keys are built for every record, including ones already taken. A key shared with a
            // record matched in an earlier stage therefore still counts as a duplicate and blocks
            // pairing here.
            val oldKeys = old.map { key(stage, it.tvgId, it.streamUrl, it.title) }
            val incomingKeys = incoming.map { key(stage, it.tvgId, it.streamUrl, it.title) }
            val oldCounts = oldKeys.filterNotNull().groupingBy { it }.eachCount()
            val incomingCounts = incomingKeys.filterNotNull().groupingBy { it }.eachCount()
            val oldByKey = HashMap<List<String>, Int>()
            val incomingByKey = HashMap<List<String>, Int>()

            // Only keys that occur exactly once on a side can be used for matching.
            oldKeys.forEachIndexed { index, key ->
                if (key != null && oldCounts[key] == 1) {
                    oldByKey[key] = index
                }
            }
            incomingKeys.forEachIndexed { index, key ->
                if (key != null && incomingCounts[key] == 1) {
                    incomingByKey[key] = index
                }
            }

            // For example, if two old records share URL u and one incoming record has u,
            // oldCounts[u] is 2, so the URL stage pairs none of them. They may still pair later,
            // in the TVG stage.
            oldByKey.forEach { (key, oldIndex) ->
                if (oldTaken[oldIndex]) return@forEach
                val incomingIndex = incomingByKey[key] ?: return@forEach
                if (incomingTaken[incomingIndex]) return@forEach
                val oldRecord = old[oldIndex]
                val incomingRecord = incoming[incomingIndex]
                // This check applies in every stage, including URL: two different non-blank tvg
                // ids never pair, while a blank tvg id on either side does not block a pair.
                if (
                    oldRecord.tvgId.isNotBlank() &&
                    incomingRecord.tvgId.isNotBlank() &&
                    oldRecord.tvgId != incomingRecord.tvgId
                ) {
                    return@forEach
                }
                oldTaken[oldIndex] = true
                incomingTaken[incomingIndex] = true
                matched[incomingIndex] = oldRecord.channelId
            }
        }

        return Outcome.Matched(
            matchedChannelIds = matched,
            unmatchedIncomingIndices = incoming.indices.filter { !incomingTaken[it] },
            unmatchedOldChannelIds = old.indices.filter { !oldTaken[it] }.map { old[it].channelId },
        )
    }

    // Returns null when any field used by the stage is blank.
    private fun key(stage: Stage, tvgId: String, streamUrl: String, title: String): List<String>? {
        // Whitespace-only fields count as missing. Other fields are compared exactly, with no
        // trimming or case folding, and list keys compare element by element.
        return when (stage) {
            Stage.TVG_URL_TITLE -> {
                if (tvgId.isBlank() || streamUrl.isBlank() || title.isBlank()) {
                    null
                } else {
                    listOf(tvgId, streamUrl, title)
                }
            }
            Stage.TVG_URL -> {
                if (tvgId.isBlank() || streamUrl.isBlank()) {
                    null
                } else {
                    listOf(tvgId, streamUrl)
                }
            }
            Stage.TVG_TITLE -> {
                if (tvgId.isBlank() || title.isBlank()) {
                    null
                } else {
                    listOf(tvgId, title)
                }
            }
            Stage.URL -> {
                if (streamUrl.isBlank()) {
                    null
                } else {
                    listOf(streamUrl)
                }
            }
            Stage.TVG -> {
                if (tvgId.isBlank()) {
                    null
                } else {
                    listOf(tvgId)
                }
            }
        }
    }
}
