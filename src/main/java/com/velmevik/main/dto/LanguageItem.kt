/*
 * Holds three mutable strings under the fields ru, en and de.
 */
package com.velmevik.main.dto

data class LanguageItem(var ru: String, var en: String, var de: String)
