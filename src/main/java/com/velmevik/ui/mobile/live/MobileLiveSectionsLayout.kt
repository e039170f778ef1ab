package com.velmevik.ui.mobile.live

import android.content.Context
import android.util.AttributeSet

import com.velmevik.R

/** Section drawer of the mobile live screen. */
class MobileLiveSectionsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MobileLiveDrawerLayout(
    context,
    attrs,
    defStyleAttr,
    R.id.sectionsCl_MobileLiveFrag
)
