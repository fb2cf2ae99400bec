/*
 * Reads the player mode from the default shared preferences under "player_mode". A missing value,
 * or a name that matches no PlayerMode constant, gives STREAM.
 */
package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerMode getPlayerMode(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_mode", null);
		if(name != null)
		{
			try
			{
				return PlayerMode.valueOf(name);
			}
			catch(IllegalArgumentException e)
			{
				// Unknown mode: fall through to the default.
			}
		}
		return PlayerMode.STREAM;
	}
}
