/*
 * Gson fills the JSON fields code, name and code2 into nullable strings; any missing field stays
 * null.
 */
package com.velmevik.main.dto

import com.google.gson.annotations.SerializedName

data class LangItem(
    @SerializedName("code")
    val code: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("code2")
    val code2: String? = null
)
