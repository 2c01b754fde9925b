package com.mivorio.dev614087.app1005583;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@SuppressWarnings("deprecation")
	@Override
	public final void a(GlideBuilder builder) {
		// Prefers ARGB_8888 decoding, which uses four bytes per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
