package com.misadex;

/**
 * The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout on its
 * first hardware-accelerated draw. Until then the defaults apply.
 */
public final class CanvasSizeLimits
{
	public static volatile int maxBitmapWidth = 2048;
	public static volatile int maxBitmapHeight = 2048;

	private CanvasSizeLimits ()
	{
	}
}
