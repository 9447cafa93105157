/*
 * Subclasses RecyclerView only to empty itself when removed from a window: after the standard
 * detach work it swaps in a null adapter and asks for the existing item views to be removed and
 * recycled.
 */
package com.mivorio.dev614087.app992844;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drop the adapter so its views are released once detached.
		swapAdapter(null, true);
	}
}
