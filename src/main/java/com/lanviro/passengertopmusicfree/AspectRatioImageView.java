/*
 * Sizes an ImageView during measurement from the XML attributes read in the constructor. onMeasure
 * can first cap the available content size to a fraction of a chosen ancestor's size. Then, when a
 * drawable is set and fit flags are on, it derives the missing dimension (or both) from the
 * drawable's intrinsic aspect ratio and passes EXACTLY specs to ImageView's own measurement. With
 * no fit flags, no drawable, or a non-positive intrinsic dimension, the incoming specs pass
 * through unchanged.
 */
package com.lanviro.passengertopmusicfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Set from bit 1 of the fit attribute; when it is set without fitHeight, the height is derived
     * from the width.
     */
    private final boolean  fitWidth;
    /**
     * Set from bit 2 of the fit attribute; alone it derives the width from the height, and
     * together with fitWidth it scales the drawable to fit inside the available box.
     */
    private final boolean  fitHeight;
    /**
     * Fraction of the target ancestor's width this view may use; read as a float with default 1,
     * so an absent attribute causes no cap on this axis.
     */
    private final double   widthRatio;
    private final double   heightRatio;
    /**
     * Resource id of an ancestor whose size caps this view; View.NO_ID when the attribute is
     * absent.
     */
    private final int targetViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,
              attrs,
              defStyleAttr);

        // The TypedArray is recycled once all five values are read, so no attribute may be read
        // from it after that.
        TypedArray a = context.obtainStyledAttributes(attrs,
                                                      R.styleable.AspectRatioImageView,
                                                      defStyleAttr,
                                                      0);

        // The fit attribute is a bit set: 1 sets fitWidth, 2 sets fitHeight, 3 sets both. It defaults to
        // 0, which fits neither.
        fitWidth     = ((a.getInt(R.styleable.AspectRatioImageView_fit,
                                  0) & 1) == 1);
        fitHeight    = ((a.getInt(R.styleable.AspectRatioImageView_fit,
                                  0) & 2) == 2);
        // NO_ID means there is no target ancestor, and the size cap below is skipped.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView,
                                       View.NO_ID);
        widthRatio   = a.getFloat(R.styleable.AspectRatioImageView_widthRatio,
                                          1);
        heightRatio  = a.getFloat(R.styleable.AspectRatioImageView_heightRatio,
                                          1);

        a.recycle();
    }

    /**
     * Works in content size (spec size minus padding) and adds the padding back when building
     * EXACTLY specs, so padding is never scaled with the drawable.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec)
    {
        int       horizontalPadding = getPaddingLeft() + getPaddingRight();
        int       verticalPadding   = getPaddingTop() + getPaddingBottom();
        // Only the spec size is used and the mode is ignored, so AT_MOST and EXACTLY sizes are
        // treated alike here.
        double    actualWidth   = MeasureSpec.getSize(widthMeasureSpec) -
                                  horizontalPadding;
        double actualHeight = MeasureSpec.getSize(heightMeasureSpec) -
                              verticalPadding;

        // Limit the available size to a fraction of the referenced ancestor view.
        if ((targetViewId != View.NO_ID) &&
            ((widthRatio != 1) ||
             (heightRatio != 1)))
        {
            // Walks up the parents until one has targetViewId. If none matches, v ends as null (at
            // the root, whose parent is no view) and no cap applies.
            View v          = (getParent() instanceof View) ? (View)getParent() : null;

            while (v != null) {
                if (v.getId() == targetViewId) {
                    break;
                }

                v = (v.getParent() instanceof View) ? (View)v.getParent() : null;
            }

            if (v != null) {
                int lpWidth;
                int lpHeight;
                final ViewGroup.LayoutParams lp = v.getLayoutParams();

                if (lp != null) {
                    // A fixed positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so they fall back to the ancestor's last measured size, which is 0
                    // before its first measure.
                    if (lp.width > 0) {
                        lpWidth = lp.width;
                    } else {
                        lpWidth = v.getMeasuredWidth();
                    }

                    if (lp.height > 0) {
                        lpHeight = lp.height;
                    } else {
                        lpHeight = v.getMeasuredHeight();
                    }

                    // Example: target width 1000, widthRatio 0.5 and horizontal padding 20 give
                    // allowedWidth 480, so a content width of 600 is cut to 480 while 400 is left
                    // alone.
                    double allowedWidth  = (lpWidth * widthRatio) - horizontalPadding;
                    double allowedHeight = (lpHeight * heightRatio) - verticalPadding;

                    // A non-positive allowance, as when padding exceeds the fraction, leaves that
                    // size uncapped.
                    if ((allowedWidth > 0.0D) &&
                        (actualWidth > allowedWidth))
                    {
                        actualWidth = allowedWidth;
                    }

                    if ((allowedHeight > 0.0D) &&
                        (actualHeight > allowedHeight)) {
                        actualHeight = allowedHeight;
                    }
                }
            }
        }

        // Check if fitting to intrinsic aspect ratio of image drawable...
        final Drawable d = this.getDrawable();

        if (d != null) {
            if (fitWidth &&
                fitHeight)
            {
                final double drawableWidth  = d.getIntrinsicWidth();
                final double drawableHeight = d.getIntrinsicHeight();

                if ((drawableWidth > 0.0D) &&
                    (drawableHeight > 0.0D))
                {
                    // Try first to fit drawable in parent view.
                    final double wratio   =
                        Math.abs(actualWidth / drawableWidth);

                    final double hratio   =
                        Math.abs(actualHeight / drawableHeight);

                    // Taking the smaller scale keeps the whole drawable inside the box. Example:
                    // content 400x300 and drawable 200x100 give wratio 2, hratio 3 and ratio 2, so
                    // the view becomes 400x200 plus padding.
                    final double ratio    = Math.min(wratio,
                                                     hratio);

                    // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative
                    // values.
                    final int    reqWidth = (int)(drawableWidth * ratio + 0.5D) + horizontalPadding;

                    final int    reqHeight = (int)(drawableHeight * ratio + 0.5D) +
                                            verticalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(reqWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(reqHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec,
                                    heightMeasureSpec);
                }
            } else if (fitWidth) {
                final double drawableWidth = d.getIntrinsicWidth();

                if (drawableWidth > 0.0D) {
                    final double drawableHeight = d.getIntrinsicHeight();

                    // Example: content width 300 and drawable 200x100 give 300*100/200 = 150 plus
                    // vertical padding. The width spec passes through unchanged, so only the
                    // height is forced, and a content width of 0 leaves just the padding.
                    final int    reqHeight = (int)(actualWidth * drawableHeight / drawableWidth + 0.5D) +
                                            verticalPadding;

                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(reqHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec,
                                    heightMeasureSpec);
                }
            } else if (fitHeight) {
                final double drawableHeight = d.getIntrinsicHeight();

                if (drawableHeight > 0.0D) {
                    final double drawableWidth = d.getIntrinsicWidth();

                    // Mirror of the fit-width case: content height 150 and drawable 200x100 give
                    // width 300 plus horizontal padding, while the height spec passes through.
                    final int    reqWidth = (int)(actualHeight *  drawableWidth / drawableHeight + 0.5D) +
                                             horizontalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(reqWidth, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec,
                                    heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec,
                                heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec,
                            heightMeasureSpec);
        }
    }
}
