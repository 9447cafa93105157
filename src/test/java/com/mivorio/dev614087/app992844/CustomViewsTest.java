/*
 * Checks how the custom image views size and tint themselves under Robolectric. imageView builds
 * an AspectRatioImageView from attributes and gives it a 400 by 200 drawable, so the aspect ratio
 * is 2:1. The tests then measure it with exact, at-most or unspecified specs and compare the
 * measured sizes. TintableImageView is checked as its pressed state changes the colour filter that
 * comes from a ColorStateList.
 */
package com.mivorio.dev614087.app992844;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * A fully set-up plain activity, used only as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView imageView(String mode, String parentId, String heightRatio) {
        // aspectMode is given as flag text. parentViewId and heightRatio are added only when a
        // parent id is passed.
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentViewId, parentId).addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // A ColorDrawable reports no intrinsic size, so these overrides supply the 2:1 ratio the
        // view sizes from.
        ColorDrawable image = new ColorDrawable(Color.RED) {
            @Override public int getIntrinsicWidth() { return 400; }
            @Override public int getIntrinsicHeight() { return 200; }
        };
        view.setImageDrawable(image);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewSizesOneSideFromTheOther() {
        AspectRatioImageView view = imageView("heightFromWidth", null, null);
        view.setPadding(10, 0, 10, 0);
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // 300 wide less 20 of horizontal padding leaves 280; half of that gives a height of 140,
        // with no vertical padding added.
        assertEquals(140, view.getMeasuredHeight());

        view = imageView("widthFromHeight", null, null);
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(100));
        // An exact height of 100 at 2:1 gives a width of 200.
        assertEquals(200, view.getMeasuredWidth());

        view = imageView("heightFromWidth|widthFromHeight", null, null);
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        // With both flags and both sides exact at 300, the 300 width gives a 150 height, which
        // fits inside 300.
        assertEquals(150, view.getMeasuredHeight());

        // In a vertical scrolling container the height is unspecified: the width alone sizes it.
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        FrameLayout root = new FrameLayout(activity);
        root.setId(R.id.list);
        root.setLayoutParams(new FrameLayout.LayoutParams(300, 100));
        AspectRatioImageView view = imageView("heightFromWidth|widthFromHeight", "@id/list", "0.5");
        root.addView(view);
        view.measure(exactly(300), exactly(300));
        // Matches a height cap of the ancestor's 100 times the 0.5 ratio, giving 50, with the
        // width then set by the 2:1 ratio to 100.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsByState() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet().build());
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        ColorStateList tint = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.BLUE, Color.GRAY});
        view.setTint(tint, PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Passing a null tint clears the filter.
        view.setTint(null, null);
        assertEquals(null, view.getColorFilter());
    }
}
