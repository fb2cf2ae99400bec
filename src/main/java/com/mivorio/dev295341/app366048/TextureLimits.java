package com.mivorio.dev295341.app366048;

/**
 * Largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout records it on its first draw.
 */
public final class TextureLimits
{
	public static int maxBitmapWidth;
	public static int maxBitmapHeight;
}
