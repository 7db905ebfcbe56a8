/*
 * Sets Glide to prefer decoding images as 32-bit ARGB_8888 bitmaps and adds no components.
 */
package com.mivorio.dev331365.app1001184;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // This is a preference, so Glide may still choose another format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * The empty body leaves Glide's default components unchanged.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
