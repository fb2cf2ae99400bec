package com.mivorio.dev295341.app366048;

/**
 * How podcasts are played.
 */
public enum PlayerMode
{
	STREAM
}
