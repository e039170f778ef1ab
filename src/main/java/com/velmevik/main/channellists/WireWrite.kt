/*
 * Write request carrying a full snapshot, the revision it was based on, and a mutation id.
 */
package com.velmevik.main.channellists

import com.google.gson.annotations.SerializedName

data class WireWrite(
    val account: String,
    @SerializedName("base_revision") val baseRevision: Int,
    @SerializedName("mutation_id") val mutationId: String,
    val snapshot: WireSnapshot,
)
