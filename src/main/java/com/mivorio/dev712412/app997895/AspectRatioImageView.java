/*
 * Sizes an ImageView so its box follows the drawable's aspect ratio, with the room it may use
 * optionally capped by a scaled size of a chosen ancestor view. The constructor reads five styled
 * attributes once into final fields. onMeasure first shrinks the allowed content area from that
 * ancestor. It then picks one of three sizing modes from the two flag bits and passes
 * super.onMeasure an EXACTLY spec built from the drawable's intrinsic size plus padding. Without a
 * drawable, or with neither flag set, measuring falls through to ImageView unchanged.
 */
package com.mivorio.dev712412.app997895;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray applyAttrs = context.obtainStyledAttributes(attrs, Styleables.AspectRatioStyleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a bit field: value 1 sets heightFromWidth, value 2 sets widthFromHeight,
		// and 3 sets both, which selects the uniform-fit branch in onMeasure.
		this.heightFromWidth = (applyAttrs.getInt(0, 0) & 1) == 1;
		this.widthFromHeight = (applyAttrs.getInt(0, 0) & 2) == 2;
		// A result of -1 means no ancestor is named, and that turns off the ancestor cap in
		// onMeasure.
		this.parentViewId = applyAttrs.getResourceId(2, -1);
		// Both ratios default to 1.0, and the ancestor cap is applied only when at least one of
		// them differs from 1.0.
		this.widthRatio = applyAttrs.getFloat(3, 1.0f);
		this.heightRatio = applyAttrs.getFloat(1, 1.0f);

		// The values are already copied into fields, so the TypedArray can be recycled here.
		applyAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		double allowedWidth = (double)(MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
		double allowedHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);

		// Walks up to the first ancestor with parentViewId and caps the content size at that
		// ancestor's size times the ratio, less this view's padding. Example: an ancestor 1000
		// wide, widthRatio 0.5 and padding 20 give w = 480, so an allowance of 600 becomes 480.
		if (parentViewId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			ViewParent p = getParent();
			while (p != null) {
				View v = (View)p;
				if (v.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						double w = (double)(lp.width > 0 ? lp.width : v.getMeasuredWidth());
						w *= widthRatio;
						w -= horizontalPadding;
						double h = (double)(lp.height > 0 ? lp.height : v.getMeasuredHeight());
						h *= heightRatio;
						h -= verticalPadding;

						// Only a positive cap smaller than the current allowance is applied, so
						// the ancestor can shrink the area but never enlarge it.
						if(w > 0  &&  allowedWidth > w) {
							allowedWidth = w;
						}
						if(h > 0  &&  allowedHeight > h) {
							allowedHeight = h;
						}
					}
					// The search stops at the first matching ancestor, even when it has no layout
					// params.
					break;
				}
				p = v.getParent();
			}
		}

		Drawable d = getDrawable();
		if(d != null) {
			if(heightFromWidth  &&  widthFromHeight) {
				double finalWidth = (double)d.getIntrinsicWidth();
				double finalHeight = (double)d.getIntrinsicHeight();
				if (finalWidth > 0  &&  finalHeight > 0) {
					// Both flags set: the image is scaled uniformly by the smaller ratio so it
					// fits both bounds. A 200x100 drawable in 300x300 gives ratios 1.5 and 3, so
					// it is drawn at 300x150.
					// An UNSPECIFIED dimension does not bound the scale.
					double widthScale = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : allowedWidth / finalWidth;
					double heightScale = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : allowedHeight / finalHeight;
					double ratio = Math.min(Math.abs(heightScale), Math.abs(widthScale));
					// When both dimensions are UNSPECIFIED the ratio stays infinite, so the
					// drawable keeps its intrinsic size.
					if (Double.isInfinite(ratio)) {
						ratio = 1.0;
					}
					finalWidth *= ratio;
					finalHeight *= ratio;
					// Adding 0.5 before truncating rounds to the nearest pixel; the padding is
					// then added back to form the outer size.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)((finalWidth+0.5)) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)((finalHeight+0.5)) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double intrinsicWidth = (double)d.getIntrinsicWidth();
				// Drawables without an intrinsic width report -1, so they fall back to default
				// measuring.
				if(intrinsicWidth > 0) {
					// Example: a 200x100 drawable with 300 of allowed width gives 100*300/200 =
					// 150, so the height becomes EXACTLY 150 plus vertical padding while the width
					// spec passes through unchanged.
					double desiredHeight = (double)d.getIntrinsicHeight() * allowedWidth / intrinsicWidth;
					int adjustedHeightSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + desiredHeight) + verticalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, adjustedHeightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double intrinsicHeight = (double)d.getIntrinsicHeight();
				if(intrinsicHeight > 0) {
					// The same computation as above with the axes swapped: width follows the
					// allowed height.
					double desiredWidth = (double)d.getIntrinsicWidth() * allowedHeight / intrinsicHeight;
					int adjustedWidthSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + desiredWidth) + horizontalPadding, MeasureSpec.EXACTLY);
					super.onMeasure(adjustedWidthSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
