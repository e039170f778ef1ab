/*
 * Holds one country record read through Gson, where each SerializedName annotation maps a JSON key
 * such as phone_code or flag onto a Kotlin property.
 */
package com.velmevik.main.dto

import com.google.gson.annotations.SerializedName

/**
 * Every string property is nullable with a null default; selected has no default, so callers must
 * pass it, and it is the only var, so it can change after construction.
 */
data class CountryItem (
    @SerializedName("id")
    val idStr: String? = null,
    @SerializedName("id3")
    val id3Str: String? = null,
    @SerializedName("name")
    val country: String? = null,
    @SerializedName("name_en")
    val countryEn: String? = null,
    @SerializedName("lang_ru")
    val langRu: String? = null,
    @SerializedName("lang_en")
    val langEn: String? = null,
    @SerializedName("lang_de")
    val langDe: String? = null,
    @SerializedName("phone_code")
    val phoneCode: String? = null,
    @SerializedName("flag")
    val flagImage: String? = null,
    @SerializedName("selected")
    var selected: Boolean)
