package com.quatalor.songs.zahrahits;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide images decode with PREFER_ARGB_8888 rather than a smaller pixel format.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
