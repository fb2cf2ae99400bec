/*
 * A TextView that always reports itself as focused and ignores the loss of focus or window focus,
 * so TextView behaviour that runs only while focused, such as a marquee, keeps going.
 */
package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() { return true; }

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// Only gains are passed on, so TextView never sees focus go away.
		if (gainFocus) super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) super.onWindowFocusChanged(hasWindowFocus);
	}
}
