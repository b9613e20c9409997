/*
 * Glide module that sets the default bitmap decode format and adds no components of its own.
 */
package com.misadex;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{

	@Override
	public final void applyOptions (Context context, GlideBuilder builder)
	{
		// Prefer full-quality ARGB_8888 bitmaps.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide keeps its default components.
	 */
	@Override
	public void registerComponents (Context context, Glide glide)
	{
	}
}
