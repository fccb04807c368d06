/*
 * Glide module that tells Glide to prefer 32-bit ARGB_8888 bitmap decoding and adds no components
 * of its own.
 */
package com.obvavik.samiyusuf;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // use higher quality images
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Nothing is registered here, so Glide keeps its default components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
