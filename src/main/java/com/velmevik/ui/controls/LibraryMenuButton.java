/*
 * A ConstraintLayout with no behavior of its own. It only forwards the standard view constructors,
 * so it can be inflated from layout XML or created in code.
 */
package com.velmevik.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class LibraryMenuButton extends ConstraintLayout {

	public LibraryMenuButton(Context context) {
		super(context);
	}

	public LibraryMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LibraryMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LibraryMenuButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
