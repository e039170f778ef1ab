/*
 * Categories drawer that passes the categories panel id to MobileLiveDrawerLayout, which styles
 * that panel and caps its width.
 */
package com.velmevik.ui.mobile.live

import android.content.Context
import android.util.AttributeSet
import com.velmevik.R

class MobileLiveCategoriesLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : MobileLiveDrawerLayout(context, attrs, defStyleAttr, R.id.categoriesCl_MobileLiveFrag)
