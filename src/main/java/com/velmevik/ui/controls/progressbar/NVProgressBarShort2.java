package com.velmevik.ui.controls.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The activity's buffering bar: an indeterminate bar shown while the player buffers. */
public class NVProgressBarShort2 extends ProgressBar {
    public NVProgressBarShort2(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }
}
