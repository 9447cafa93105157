/*
 * Configures Glide through its module hook: it sets ARGB_8888 as the preferred decode format and
 * registers no extra components.
 */
package com.mivorio.dev614087.app992844;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder) {
		// Decode images in full ARGB_8888 quality.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so Glide's own component registrations stay as they are.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
