/*
 * Adapts a group selection callback into a call to the fragment's pickGroup.
 */
package com.velmevik.ui.mobile.live

import com.velmevik.main.dto.GroupItem

internal class CategoryPickRef(private val fragment: MobileLiveFragment) : (GroupItem) -> Unit {
    override fun invoke(group: GroupItem) = fragment.pickGroup(group)
}
