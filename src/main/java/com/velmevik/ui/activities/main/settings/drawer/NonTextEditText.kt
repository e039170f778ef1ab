/*
 * EditText that reports itself as no text editor, so input methods do not treat it as one.
 */
package com.velmevik.ui.activities.main.settings.drawer

import android.content.Context
import android.widget.EditText

class NonTextEditText(context: Context) : EditText(context) {
    override fun onCheckIsTextEditor(): Boolean = false
}
