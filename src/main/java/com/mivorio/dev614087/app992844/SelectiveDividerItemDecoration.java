/*
 * Spaces and divides a linear RecyclerView so that only items whose holders report themselves
 * selectable get a divider and extra gap before them. getItemOffsets reserves the room: edge
 * padding before the first content item and after the last, plus base padding and the divider's
 * thickness ahead of each selectable item past position 0. onDraw then paints the theme's list
 * divider at the leading edge of each selectable visible child except the first attached one. Both
 * passes ask isChildSelectable, so the gaps and the drawn dividers follow the same rule.
 */
package com.mivorio.dev614087.app992844;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Comes from the theme's listDivider; its intrinsic height (vertical) or width (horizontal) is
     * both the space reserved in getItemOffsets and the thickness drawn in onDraw.
     */
    private Drawable divider;
    private int orientation;
    private boolean selectableByDefault;
    private boolean headerPresent;
    /**
     * Extra space at the two ends of the list, added on top of basePadding; both start as the
     * material_padding dimension.
     */
    private int edgePadding;
    private int basePadding;

    /**
     * View holders implement this to decide per item whether a divider and base padding go before
     * them.
     */
    public interface Selectable {
        boolean isSelectable();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The attribute array holds a single entry, so index 0 is the listDivider drawable;
        // recycle releases the TypedArray once it is read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager constants pass, so later code can treat any
        // non-VERTICAL value as HORIZONTAL.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With a header, position 0 is the header and the first content item is position 1.
        headerPresent = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = basePadding;
    }

    private boolean isChildSelectable(View child, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        if (viewHolder instanceof Selectable) {
            return ((Selectable) viewHolder).isSelectable();
        } else {
            // Holders not implementing Selectable fall back to selectableByDefault, which nothing sets,
            // so it stays false.
            return selectableByDefault;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int prePadding = 0;
        int postPadding = 0;

        // Example with a header and 5 items: position 1 gets edgePadding before it and position 4
        // gets it after. Because this is else-if, with 2 items position 1 is both first and last
        // but gets only the leading padding.
        if (position == (headerPresent ? 1 : 0)) {
            prePadding = edgePadding;
        }
        else if (position == parent.getAdapter().getItemCount() - 1) {
            postPadding = edgePadding;
        }

        // Position 0 never gets divider space, even if its holder is selectable. Example,
        // vertical, divider 2 px, both paddings 16: a selectable position 1 gets top 16 + 16 + 2 =
        // 34 and bottom 0.
        if (position > 0 && isChildSelectable(view, parent)) {
            prePadding += basePadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, prePadding + divider.getIntrinsicHeight(), 0, postPadding);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(prePadding + divider.getIntrinsicWidth(), 0, postPadding, 0);
            }
        }
        else {
            // Items without a divider keep only the edge padding, which is 0 for middle items.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, prePadding, 0, postPadding);
            } else {
                outRect.set(prePadding, 0, postPadding, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left;
        int right;
        int top;
        int bottom;
        int size;

        if (orientation == LinearLayoutManager.VERTICAL) {
            // A vertical divider spans the parent's width inside its horizontal padding.
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            size = divider.getIntrinsicHeight();

            // Starting at index 1 means the first attached child never gets a divider, whatever
            // its adapter position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isChildSelectable(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds the translation, so the divider
                    // follows item animations; it starts at the child's top less its top margin
                    // and runs size pixels down.
                    top = (int) (child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin;
                    bottom = top + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            size = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (isChildSelectable(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement as the vertical case, turned to the x axis: the leading edge
                    // less the left margin, shifted by the rounded horizontal translation.
                    left = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin;
                    right = left + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
