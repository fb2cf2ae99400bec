/*
 * Glide module whose only setting makes Glide prefer decoding bitmaps as 32-bit ARGB_8888;
 * registerComponents leaves the component registry as it is.
 */
package com.mivorio.dev295341.app366048;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) 
    {
    	builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) { }
}
