package com.misadex;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets only the decode format on the builder it is given.
 */
public class GlideConfiguration implements a
{

	@Override
	public final void a (f_2 builder)
	{
		// Prefer full-quality ARGB_8888 bitmaps.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
