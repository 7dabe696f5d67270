package com.aldatia.nigeriansong;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(GlideBuilder builder) {
        // Prefers full 32-bit ARGB decoding over Glide's lower-memory RGB_565 default.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
