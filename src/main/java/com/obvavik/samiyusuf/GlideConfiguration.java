package com.obvavik.samiyusuf;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * ARGB_8888 takes four bytes per pixel for each decoded image.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // use higher quality images
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
