/*
 * An ImageView that colors its drawable through a color filter, taking the color from a
 * ColorStateList for the view's current drawable state. The list comes from the tint styled
 * attribute when the view is built, or later from setTint. drawableStateChanged applies the list
 * again when it is stateful, so states such as pressed can recolor the image.
 */
package com.mivorio.dev614087.app992844;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    /**
     * SRC_IN keeps the drawable's alpha and replaces its color with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // If no state in the list matches, the fallback color is 0, which is fully
            // transparent; with SRC_IN that makes the image invisible.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context == null) return;
        // Style resources are looked up through defStyleAttr only, since the default style
        // resource passed is 0.
        TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
        try {
            // A resource reference goes through AppCompatResources, and otherwise the value is read
            // as an inline color.
            int tintResource = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (tintResource != 0) {
                tintList = AppCompatResources.getColorStateList(context, tintResource);
            }
            else {
                tintList = attributes.getColorStateList(R.styleable.TintableImageView_tint);
            }
            // If resolving the resource throws NotFoundException, the catch below skips this call,
            // so no filter is set.
            applyTint();
        } catch (Resources.NotFoundException nfe) {
            // ignore
        } finally {
            // Recycling in finally returns the typed array to its pool, even when a lookup throws.
            attributes.recycle();
        }
    }

    /**
     * A null list removes any filter; a non-null list is applied at once, and invalidate redraws
     * the view.
     */
    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            this.invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color in every state, so there is nothing to
        // apply again.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
