package com.midalia.siska.ragekentrung;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
        /**
         * Glide is set to prefer 32-bit ARGB_8888 with alpha over smaller formats.
         */
        @Override public final void a(GlideBuilder builder) {
                // Apply options to the builder here.
                builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
        }
}
