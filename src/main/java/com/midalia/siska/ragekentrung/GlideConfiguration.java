/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps, with full colour and alpha, when
 * decoding images, and registers no extra components.
 */
package com.midalia.siska.ragekentrung;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
        @Override public final void applyOptions(Context context, GlideBuilder builder) {
                // Apply options to the builder here.
                builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        }

        @Override public final void registerComponents(Context context, Glide glide) {
        }
}
