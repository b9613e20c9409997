/*
 * Measures an ImageView so that its drawable keeps its own aspect ratio. A styled bit-mask
 * attribute picks the mode: height follows width, width follows height, or both come from a best
 * fit. The constructor reads the mode, an optional reference-view id and two ratio factors once.
 * onMeasure first caps the available space by the nearest ancestor with that id, scaled by the
 * ratios, and then passes exact specs to the ImageView measurement. With no drawable, no mode, or
 * a drawable with a non-positive intrinsic size, the incoming specs pass through unchanged.
 */
package com.misadex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean widthFromHeight;
    private final boolean heightFromWidth;
    /**
     * Id of the ancestor whose size caps this view; -1 when the attribute is absent, which turns
     * the cap off.
     */
    private final int referenceViewId;
    /**
     * Fractions of the reference view's width and height that this view may use; both default to
     * 1, and when both are exactly 1 the cap step is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        // Every field is read from this TypedArray before it is recycled at the end of the
        // constructor.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // attribute 0 is a bit mask: 1 = derive height from width, 2 = derive width from height
        heightFromWidth = (array.getInt(0, 0) & 1) == 1;
        widthFromHeight = (array.getInt(0, 0) & 2) == 2;
        referenceViewId = array.getResourceId(2, -1);
        widthRatio = array.getFloat(3, 1f);
        heightRatio = array.getFloat(1, 1f);
        array.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int mW = View.MeasureSpec.getMode(widthMeasureSpec);
        final int mH = View.MeasureSpec.getMode(heightMeasureSpec);
        final int dW = View.MeasureSpec.getSize(widthMeasureSpec);
        final int dH = View.MeasureSpec.getSize(heightMeasureSpec);
        final int padX = getPaddingLeft() + getPaddingRight();
        final int padY = getPaddingTop() + getPaddingBottom();

        // Available content size is the spec size minus padding; it can be zero or negative when
        // padding exceeds the spec size.
        double suggestedWidth = View.MeasureSpec.getSize(widthMeasureSpec) - padX;
        double suggestedHeight = View.MeasureSpec.getSize(heightMeasureSpec) - padY;

        if (referenceViewId != -1 && (widthRatio != 1f || heightRatio != 1f))
        {
            // let the nearest parent view with ID == referenceViewId be the reference view
            // whose size to use as the maximum for this view
            double maxWidth = 0f;
            double maxHeight = 0f;
            boolean found = false;
            ViewParent givenParent = this.getParent();
            View parentView = null;
            // Walks up the parent chain and stops at the first matching id or at a parent that is
            // not a View; parentView stays null when nothing matched.
            while (givenParent instanceof View && !found)
            {
                parentView = (View) givenParent;
                if (parentView.getId() == referenceViewId)
                {
                    found = true;
                }
                else
                {
                    givenParent = parentView.getParent();
                    parentView = null;
                }
            }

            if (parentView != null)
            {
                final ViewGroup.LayoutParams lpRef = parentView.getLayoutParams();
                if (lpRef != null)
                {
                    // A positive layout-param size (fixed pixels) wins, while MATCH_PARENT and
                    // WRAP_CONTENT are negative, so the last measured size is used instead.
                    // Example: width 400 px, widthRatio 0.5 and padX 20 give maxWidth 180.
                    maxWidth = (lpRef.width > 0 ? lpRef.width : parentView.getMeasuredWidth()) * widthRatio - padX;
                    maxHeight = (lpRef.height > 0 ? lpRef.height : parentView.getMeasuredHeight()) * heightRatio - padY;
                    // The cap only shrinks; a non-positive cap, such as from a reference not yet
                    // measured, leaves the suggested size alone.
                    if (maxWidth > 0f && suggestedWidth > maxWidth)
                    {
                        suggestedWidth = maxWidth;
                    }
                    if (maxHeight > 0f && suggestedHeight > maxHeight)
                    {
                        suggestedHeight = maxHeight;
                    }
                }
            }
        }

        final Drawable d = this.getDrawable();
        if (d != null)
        {
            if (heightFromWidth && widthFromHeight)
            {
                // calculate dimensions which fit best into given bounds
                final double dRatioW = d.getIntrinsicWidth();
                final double dRatioH = d.getIntrinsicHeight();
                if (dRatioW > 0f && dRatioH > 0f)
                {
                    // Uniform scale that fits the drawable inside both bounds. Example: a 200x100
                    // drawable in 300x300 of content gives min(1.5, 3) = 1.5, so 300x150 plus
                    // padding, both sent as EXACTLY.
                    final double factor = Math.min((double) Math.abs(suggestedWidth / dRatioW), (double) Math.abs(suggestedHeight / dRatioH));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    final int width = (int) (dRatioW * factor + 0.5) + padX;
                    final int height = (int) (dRatioH * factor + 0.5) + padY;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec
                            .makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else if (heightFromWidth)
            {
                final double dRatio = d.getIntrinsicWidth();
                if (dRatio > 0f)
                {
                    // calculate height based on available suggestedWidth
                    final int height = (int) (0.5 + suggestedWidth * d.getIntrinsicHeight() / dRatio) + padY;
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else if (widthFromHeight)
            {
                final double dRatio = d.getIntrinsicHeight();
                if (dRatio > 0f)
                {
                    // calculate width based on available suggestedHeight
                    final int width = (int) (0.5 + suggestedHeight * d.getIntrinsicWidth() / dRatio) + padX;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else
            {
                // keep measuredWidth and measuredHeight as passed
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
