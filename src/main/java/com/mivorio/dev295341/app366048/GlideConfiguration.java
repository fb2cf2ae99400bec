package com.mivorio.dev295341.app366048;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    /**
     * Decodes images as ARGB_8888, which keeps full color and alpha at 4 bytes per pixel.
     */
    @Override
    public final void a(GlideBuilder builder) 
    {
    	builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
