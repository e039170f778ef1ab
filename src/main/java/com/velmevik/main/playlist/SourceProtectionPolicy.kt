/*
 * Decides whether a channel match between previously stored rows and incoming entries may be
 * accepted, given their lock flags. Each check returns its own decision as soon as it fails: first
 * the outcome type and shape, then ambiguity around locked rows, then lost group locks.
 */
package com.velmevik.main.playlist

object SourceProtectionPolicy {

    enum class Decision {
        ACCEPT,
        INVALID_MATCH,
        AMBIGUOUS_PROTECTED_IDENTITY,
        GROUP_LOCK_LOST
    }

    data class Previous(
        val channelId: Int, val channelLocked: Boolean, val groupLocked: Boolean)

    fun evaluate(
        previous: List<Previous>,
        incomingGroupLocked: List<Boolean>,
        outcome: SourceChannelMatcher.Outcome
    ): Decision {
        /**
         * Any outcome other than Matched is rejected.
         */
        val match = outcome as? SourceChannelMatcher.Outcome.Matched
            ?: return Decision.INVALID_MATCH
        val old = previous.associateBy { it.channelId }
        val incomingClaims = match.matchedChannelIds.keys.toList()
            .plus(match.unmatchedIncomingIndices)
        val oldClaims = match.matchedChannelIds.values.toList()
            .plus(match.unmatchedOldChannelIds)
        // The match must cover every incoming index and every old id exactly once.
        val duplicatePrevious = old.size != previous.size
        /**
         * For 3 incoming entries, matched keys {0, 2} with unmatched [1] pass; an extra unmatched
         * 2 makes 4 claims and fails.
         */
        if (duplicatePrevious
            || old.keys.any { it <= 0 }
            || incomingClaims.size != incomingGroupLocked.size
            || incomingClaims.toSet() != incomingGroupLocked.indices.toSet()
            || oldClaims.size != old.size
            || oldClaims.toSet() != old.keys) {
            return Decision.INVALID_MATCH
        }

        /**
         * This applies only when an incoming entry is left unmatched while some unmatched old row
         * is locked.
         */
        if (match.unmatchedIncomingIndices.isNotEmpty() && match.unmatchedOldChannelIds.any {
                val row = old.getValue(it); row.channelLocked || row.groupLocked
            }) return Decision.AMBIGUOUS_PROTECTED_IDENTITY

        match.matchedChannelIds.forEach { (incomingIndex, channelId) ->
            val row = old.getValue(channelId)
            // A row locked by group alone must stay group-locked in its incoming entry; a
            // channel-locked row skips this check.
            if (row.groupLocked && !row.channelLocked
                && !incomingGroupLocked[incomingIndex]) {
                return Decision.GROUP_LOCK_LOST
            }
        }
        return Decision.ACCEPT
    }
}
