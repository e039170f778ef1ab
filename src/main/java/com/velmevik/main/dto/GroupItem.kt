/*
 * Holds one group's state: its id, title, check and selection flags, a password with its own check
 * flag, a show flag with its check flag, and a count.
 */
package com.velmevik.main.dto

data class GroupItem @JvmOverloads constructor(var id: Int, @get:JvmName("title") var title: String,
                     var checked: Boolean, var selected: Boolean,
                     var password: String,
                     var checkedPassword: Boolean,
                     @get:JvmName("show") var show: Boolean,
                     var checkedShow: Boolean,
                     var num: Int,
                     @get:JvmName("displayTitle") var displayTitle: String = title,
                     @get:JvmName("own") var own: Boolean = false,
) {
    // Kotlin callers call these in their Java form.
    fun getTitle() = title
    fun getShow() = show
    fun getDisplayTitle() = displayTitle
    fun getOwn() = own
}
