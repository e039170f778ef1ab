package com.velmevik.main.dto

data class GroupItem @JvmOverloads constructor(var id: Int, var title: String,
                     var checked: Boolean, var selected: Boolean,
                     var password: String,
                     var checkedPassword: Boolean,
                     var show: Boolean,
                     var checkedShow: Boolean,
                     var num: Int,
                     var displayTitle: String = title,
                     var own: Boolean = false,
)
