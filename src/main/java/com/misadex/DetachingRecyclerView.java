/*
 * A RecyclerView that drops its adapter when it is removed from the window, so its item views can
 * be released.
 */
package com.misadex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView (Context context)
	{
		super(context);
	}

	public DetachingRecyclerView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow ()
	{
		super.onDetachedFromWindow();

		// Free space used by recyclerview.
		swapAdapter(null, true);
	}
}
