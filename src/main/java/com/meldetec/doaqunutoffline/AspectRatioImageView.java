/*
 * ImageView that sizes itself to its drawable's aspect ratio. Layout attributes choose whether the
 * width, the height or both drive the scaling. They can also name an ancestor view whose size,
 * multiplied by a width and height ratio, caps the space available. onMeasure computes the
 * available size minus padding, shrinks it to that cap when one applies, derives the scaled size
 * from the drawable's intrinsic dimensions, and passes exact specs to the superclass.
 */
package com.meldetec.doaqunutoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An aspect ratio-aware ImageView
 */
public class AspectRatioImageView extends ImageView {

    private final boolean scaleByWidth;
    private final boolean scaleByHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;


    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewStyleables.Styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 holds the scale-by flags: 1 = width, 2 = height
        scaleByWidth = (typedArray.getInt(0, 0) & 1) == 1;
        // Bit tests on one flag value: a value of 3 sets both flags, and 0 sets neither.
        scaleByHeight = (typedArray.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor was named, which disables the ancestor cap.
        parentId = typedArray.getResourceId(1, -1);
        // Both ratios default to 1.0; if both stay 1.0, the ancestor cap is skipped even when an
        // ancestor id is set.
        widthRatio = typedArray.getFloat(2, 1.0f);
        heightRatio = typedArray.getFloat(3, 1.0f);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        double w = widthSize;
        double h = heightSize;

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();


        // First check to see if we should base the scaling on the parent view
        w = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        h = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // The ancestor cap applies only when an id is given and at least one ratio differs from
        // 1.0.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View ancestor = (View) getParent();
            boolean found = false;

            // Walks up the parent chain until a view with the named id is found or the chain ends.
            while (ancestor != null) {
                if (ancestor.getId() == parentId) {
                    found = true;
                    break;
                }
                ancestor = (View) ancestor.getParent();
            }

            if (found && ancestor != null) {
                // Grab the parent layout's height and width
                double lh;
                double lw;

                ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                if (lp != null) {
                    // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                    // are negative, so the ancestor's last measured width is used instead.
                    if (lp.width > 0) {
                        lw = (lp.width * widthRatio) - paddingWidth;
                    } else {
                        lw = (ancestor.getMeasuredWidth() * widthRatio) - paddingWidth;
                    }
                    if (lp.height > 0) {
                        lh = (lp.height * heightRatio) - paddingHeight;
                    } else {
                        lh = (ancestor.getMeasuredHeight() * heightRatio) - paddingHeight;
                    }

                    // The cap only shrinks the available space, and a non-positive cap is ignored.
                    if (lh > 0 && h > lh) {
                        h = lh;
                    }
                    if (lw > 0 && w > lw) {
                        w = lw;
                    }
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (scaleByWidth && scaleByHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                if (dw > 0 && dh > 0) {
                    // Uses the smaller scale so the image fits both ways: with 300x300 available
                    // and a 100x50 drawable, sr is min(3, 6) = 3, giving 300x150 plus padding,
                    // with +0.5 rounding to the nearest pixel.
                    double sr = Math.min(Math.abs(w / dw), Math.abs(h / dh));
                    w = (int) (dw * sr + 0.5) + paddingWidth;
                    h = (int) (sr * dh + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)h, MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, so they fall back to default
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleByWidth) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                if (dw > 0) {
                    // Height follows the width: a 200-pixel width and a 100x50 drawable give a
                    // height of 100 plus padding, while the incoming width spec passes through
                    // unchanged.
                    h = (int) (w * dh / dw + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleByHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    // Width follows the height in the same way, and the incoming height spec
                    // passes through unchanged.
                    w = (int) (dw * h / dh + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)w, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, or no drawable, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
