/*
 * A LinearLayout that copies the canvas's maximum bitmap width and height into CanvasSizeLimits
 * during its first draw.
 */
package com.misadex;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout (Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Layouts skip onDraw by default, and this turns it back on so the limits can be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout (Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);

		setWillNotDraw(false);
	}

	@Override
	public void onDraw (Canvas c)
	{
		super.onDraw(c);

		// The maximum-size getters need API 14, and the values are taken only from a
		// hardware-accelerated canvas.
		if (Build.VERSION.SDK_INT >= 14 && c.isHardwareAccelerated()) {
			CanvasSizeLimits.maxBitmapWidth = c.getMaximumBitmapWidth();
			CanvasSizeLimits.maxBitmapHeight = c.getMaximumBitmapHeight();
		}

		// Drawing is switched off after one pass even if no limits were read, so later frames skip
		// onDraw.
		setWillNotDraw(true);
	}
}
