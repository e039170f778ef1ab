/*
 * Write reply in which every field is nullable, so a missing JSON key reads as null; current holds
 * a full WireSnapshot.
 */
package com.velmevik.main.channellists

import com.google.gson.annotations.SerializedName

data class WireWriteResponse(
    val ok: Boolean? = null,
    val revision: Int? = null,
    @SerializedName("mutation_id") val mutationId: String? = null,
    val error: String? = null,
    val current: WireSnapshot? = null,
)
