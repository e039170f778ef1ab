/*
 * Pairs a string key with an Android View, compared by both.
 */
package com.velmevik.main.dto

import android.view.View

data class KbDigitItem (var key: String, var view: View)
