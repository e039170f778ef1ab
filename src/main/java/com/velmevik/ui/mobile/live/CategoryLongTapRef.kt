/*
 * Adapts a group long-tap callback into a call to the fragment's onGroupLongTap.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.main.dto.GroupItem

internal class CategoryLongTapRef(private val fragment: MobileLiveFragment) : (GroupItem) -> Unit {
    override fun invoke(group: GroupItem) = fragment.onGroupLongTap(group)
}
