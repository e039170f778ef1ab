/*
 * Groups two SupportItem entries, one named support and one named lk.
 */
package com.velmevik.main.dto

data class SupportInfoItem(val support: SupportItem, val lk: SupportItem)
