/*
 * Keeps static state shared with a playback-state receiver: while capturePending is set, a
 * state-change broadcast reporting Paused makes the receiver store that broadcast's current audio
 * item and clear the flag. Every other state leaves both fields untouched.
 */
package com.mivorio.dev295341.app366048;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase 
{
	static boolean capturePending;
	static AudioItem currentItem;
	static InterstitialHelperBase.AudioServiceReceiver audioServiceReceiver;
	
	public static class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent == null || !"com.mivorio.dev295341.app366048.broadcast.STATE_CHANGED".equals(intent.getAction()))
				return;
			String stateString = intent.getStringExtra("com.mivorio.dev295341.app366048.extra.STATE");
			// valueOf throws if the STATE extra is missing or names no PlaybackState constant, so
			// every sender must include a valid name.
			switch(AudioService.PlaybackState.valueOf(stateString))
			{
				case Stopped:
				case Preparing:
				case Playing: 
					return;
				case Paused:
					if(!capturePending)
						return;
					break;
				default:
					return;
			}
			// Capture happens once per request: clearing capturePending makes later Paused
			// broadcasts return early until the flag is set again.
			currentItem = intent.getParcelableExtra("com.mivorio.dev295341.app366048.extra.CURRENT_ITEM");
			capturePending = false;
		}
	}
}
