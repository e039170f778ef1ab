/*
 * Support data with a QR url, a url and display text.
 */
package com.velmevik.main.dto

data class SupportItem(var qrUrl: String, var url: String, var text: String)
