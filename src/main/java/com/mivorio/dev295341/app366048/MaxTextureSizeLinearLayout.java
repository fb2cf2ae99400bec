/*
 * LinearLayout that copies the canvas's maximum bitmap size into TextureLimits on its first draw,
 * then stops drawing itself.
 */
package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// A LinearLayout without a background skips onDraw by default; clearing this flag lets the
		// first draw reach onDraw.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// On software canvases or older releases the stored limits are left as they were.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
		{
			TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
		}
		// The limits are read on the first draw only; further draws are turned off
		setWillNotDraw(true);
	}
}
