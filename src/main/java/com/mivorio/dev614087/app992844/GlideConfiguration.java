package com.mivorio.dev614087.app992844;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * ARGB_8888 costs four bytes per pixel, trading memory for quality.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(final GlideBuilder builder) {
		// Decode images in full ARGB_8888 quality.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
