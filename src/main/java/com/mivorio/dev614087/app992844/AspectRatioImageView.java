package com.mivorio.dev614087.app992844;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can size one side from the other using the drawable's intrinsic aspect ratio. The
 * available space can also be capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a bit set: bit 1 sizes height from width, and bit 2 sizes width from height.
        // Both bits may be set at once.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // No ancestor cap by default. Both ratios default to 1.0.
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get values passed by the parent that are dimensions that we MUST be less than.
        //      E.g. If parent is EXACT, we MUST be exactly that size. If it is AT_MOST then we cannot be bigger
        //      than that size. However, this does not mean that we cannot be smaller.
        double widthMax, heightMax;
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        widthMax = MeasureSpec.getSize(widthMeasureSpec);
        mode = MeasureSpec.getMode(heightMeasureSpec);
        heightMax = MeasureSpec.getSize(heightMeasureSpec);

        // Resolve the padding
        int widthPad, heightPad;
        widthPad = this.getPaddingLeft() + this.getPaddingRight();
        heightPad = this.getPaddingTop() + this.getPaddingBottom();

        // The limits apply to content, so padding is taken off the spec sizes. E.g. spec width 300
        // with 10 px padding on each side gives 280.
        widthMax = MeasureSpec.getSize(widthMeasureSpec) - widthPad;
        heightMax = MeasureSpec.getSize(heightMeasureSpec) - heightPad;
        // An UNSPECIFIED height, as in a vertical scrolling container, sets no limit of its own.
        if (mode == MeasureSpec.UNSPECIFIED) {
            heightMax = Double.MAX_VALUE;
        }

        // If parent information was requested, we should also check those
        if ((parentViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
            // The cap is looked up only when an ancestor id is given and at least one ratio
            // differs from 1.
            ViewParent viewParent = this.getParent();

            // Travel up the hierarchy until we find the View we want to check. If we go all the way
            //      to the root View, we will never find it as the root can never have an id of
            //      parentViewId.
            while (viewParent != null && viewParent instanceof View) {
                View parent = (View) viewParent;
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's last measured width is used instead.
                        // E.g. 400 × 0.5 − 20 padding = 180.
                        double rawWidthParent = (layoutParams.width > 0) ? layoutParams.width : parent.getMeasuredWidth();
                        // Caps can only lower the limits. A non-positive result, such as from a
                        // not-yet-measured ancestor, is ignored.
                        double rawWidth = (rawWidthParent * widthRatio) - widthPad;
                        double rawHeight;
                        if (layoutParams.height > 0) {
                            rawHeight = (layoutParams.height * heightRatio) - heightPad;
                        } else {
                            rawHeight = (parent.getMeasuredHeight() * heightRatio) - heightPad;
                        }

                        // We know that AT_MOST and EXACTLY should give us dimensions LESS than the
                        //      calculated rawWidth and rawHeight. So only use if those dimensions if
                        //      the width/height are smaller than that
                        if (rawWidth > 0 && widthMax > rawWidth) {
                            widthMax = rawWidth;
                        }
                        if (rawHeight > 0 && heightMax > rawHeight) {
                            heightMax = rawHeight;
                        }
                    }
                    // The search stops at the first ancestor with the id, even if it has no layout
                    // params.
                    break;
                } else {
                    viewParent = parent.getParent();
                }
            }
        }

        /**
         * Calculate width and height based on max values
         */
        Drawable drawable = getDrawable();
        // Without a drawable there is no aspect ratio to apply.
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (heightFromWidth && widthFromHeight) {
            // If width and height based on each other, then use the smaller of the aspect ratio
            //    to calculate both width and height
            double imageWidth = drawable.getIntrinsicWidth();
            double imageHeight = drawable.getIntrinsicHeight();
            if (imageWidth <= 0 || imageHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The smaller scale factor is used so the image fits within both limits. E.g. limits
            // 300×300 and image 200×100 give factors 1.5 and 3; 1.5 yields 300×150.
            double widthAspectRatio = Math.abs(widthMax / imageWidth);
            double heightAspectRatio = Math.abs(heightMax / imageHeight);
            widthAspectRatio = Math.min(widthAspectRatio, heightAspectRatio);
            // Adding 0.5 before truncating rounds non-negative values to the nearest pixel.
            int finalWidth = (int) (widthAspectRatio * imageWidth + 0.5);
            int finalHeight = (int) (widthAspectRatio * imageHeight + 0.5);
            // EXACTLY, with the padding added back, forces the computed size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth + widthPad, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(finalHeight + heightPad, MeasureSpec.EXACTLY));
        } else if (this.heightFromWidth) {
            double imageWidth = drawable.getIntrinsicWidth();
            if (imageWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double imageHeight = drawable.getIntrinsicHeight();
            // Height follows the content width, and the width spec passes through unchanged. E.g.
            // width 280 with a 400×200 image gives height 140.
            double scaledHeight = widthMax * imageHeight / imageWidth;
            int resHeight = (int) (scaledHeight + 0.5);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resHeight + heightPad, MeasureSpec.EXACTLY));
        } else if (this.widthFromHeight) {
            double imageHeight = drawable.getIntrinsicHeight();
            if (imageHeight <= 0 || heightMax == Double.MAX_VALUE) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double imageWidth = drawable.getIntrinsicWidth();
            // Mirror case: e.g. height 140 with a 400×200 image gives width 280.
            double scaledWidth = heightMax * imageWidth / imageHeight;
            int resWidth = (int) (scaledWidth + 0.5);
            super.onMeasure(MeasureSpec.makeMeasureSpec(resWidth + widthPad, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
