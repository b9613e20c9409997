/*
 * Tests the app's custom views, each built directly on a plain Activity: how AspectRatioImageView
 * measures against its drawable and a reference ancestor, that DetachingRecyclerView drops its
 * adapter when detached, and that MaxTextureSizeLinearLayout records canvas limits into
 * CanvasSizeLimits' static fields. The last test checks Glide's configured decode format by
 * reflection.
 */
package com.misadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * The drawable is 100×50, a 2:1 ratio from which every expected size follows; a width ratio
	 * and a reference view are added only together.
	 */
	private AspectRatioImageView imageView (String mode, String widthRatio, String referenceView)
	{
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.ariv_aspectMode, mode);
		if (widthRatio != null)
		{
			attrs.addAttribute(R.attr.ariv_widthRatio, widthRatio).addAttribute(R.attr.ariv_referenceView, referenceView);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly (int size)
	{
		return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
	}

	@Test
	public void aspectRatioImageViewMeasuresToItsDrawable ()
	{
		// With both bits the tighter side wins: here the height.
		AspectRatioImageView both = imageView("heightFromWidth|widthFromHeight", null, null);
		// Height from width would give 150, more than the 100 allowed, while width from height
		// gives 200, which fits in 300, so the result is 200×100.
		both.measure(exactly(300), exactly(100));
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());

		// The reference ancestor, 400 wide, caps the width at half of it.
		FrameLayout reference = new FrameLayout(activity);
		// The reference and the middle layout get 400×400 layout params but are never measured.
		reference.setId(R.id.recycler);
		FrameLayout middle = new FrameLayout(activity);
		reference.addView(middle, new ViewGroup.LayoutParams(400, 400));
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView capped = imageView("heightFromWidth", "0.5", "@id/recycler");
		middle.addView(capped);
		// A ratio of 0.5 of the 400-wide reference caps the width at 200, and half of that gives a
		// height of 100.
		capped.measure(exactly(300), exactly(999));
		assertEquals(100, capped.getMeasuredHeight());

		// In a window with no ancestor of that id, no cap applies.
		AspectRatioImageView uncapped = imageView("heightFromWidth", "0.5", "@id/recycler");
		activity.setContentView(uncapped);
		uncapped.measure(exactly(300), exactly(999));
		// Without the cap, the full 300 width gives a height of 150.
		assertEquals(150, uncapped.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached ()
	{
		// The adapter is set before attaching; removing the view from the content must clear it.
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
			{
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder (RecyclerView.ViewHolder holder, int position)
			{
			}

			@Override
			public int getItemCount ()
			{
				return 1;
			}
		});
		FrameLayout content = activity.findViewById(android.R.id.content);
		content.addView(recycler);
		assertNotNull(recycler.getAdapter());
		content.removeView(recycler);
		assertNull(recycler.getAdapter());
	}

	@Test
	public void maxTextureSizeLinearLayoutRecordsLimitsFromAHardwareCanvasOnce ()
	{
		// A plain Canvas is not hardware accelerated: drawing once turns drawing off, and the
		// width limit stays at 2048.
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
		assertFalse(layout.willNotDraw());
		layout.onDraw(new Canvas());
		assertTrue(layout.willNotDraw());
		assertEquals(2048, CanvasSizeLimits.maxBitmapWidth);

		MaxTextureSizeLinearLayout hardware = new MaxTextureSizeLinearLayout(activity, null);
		try
		{
			// This canvas reports itself as hardware accelerated with limits of 4096×8192, which
			// the layout must store.
			hardware.onDraw(new Canvas()
			{
				@Override
				public boolean isHardwareAccelerated ()
				{
					return true;
				}

				@Override
				public int getMaximumBitmapWidth ()
				{
					return 4096;
				}

				@Override
				public int getMaximumBitmapHeight ()
				{
					return 8192;
				}
			});
			assertTrue(hardware.willNotDraw());
			assertEquals(4096, CanvasSizeLimits.maxBitmapWidth);
			assertEquals(8192, CanvasSizeLimits.maxBitmapHeight);
		}
		finally
		{
			// The limits are static and shared with the rest of the run, so they are reset whether
			// or not the asserts pass.
			CanvasSizeLimits.maxBitmapWidth = 2048;
			CanvasSizeLimits.maxBitmapHeight = 2048;
		}
	}

	@Test
	public void glideAppliesTheConfiguredDecodeFormat () throws Exception
	{
		// Glide.get builds the instance from the app's configuration; getDecodeFormat is private,
		// so reflection reads it.
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		getDecodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
	}
}
