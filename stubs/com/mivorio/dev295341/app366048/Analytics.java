// Stand-in for the analytics service, which is not available to this build: every call writes one
// android.util.Log line under the tag "Analytics"; nothing is sent anywhere.
package com.mivorio.dev295341.app366048;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Analytics
{
	private static final String TAG = "Analytics";
	private static final Map<String, Long> starts = new HashMap<String, Long>();

	private Analytics()
	{
	}

	public static void logEvent(String category, String action, String label)
	{
		Log.i(TAG, "event " + category + "/" + action + "/" + label);
	}

	public static void trackEvent(String category, String action, String label)
	{
		Log.i(TAG, "detail " + category + "/" + action + "/" + label);
	}

	public static synchronized void recordStart(String category, String action, String label)
	{
		Log.i(TAG, "start " + category + "/" + action + "/" + label);
		starts.put(category, SystemClock.elapsedRealtime());
	}

	public static synchronized void recordEnd(String category, String action, String label)
	{
		String line = "end " + category + "/" + action + "/" + label;
		Long start = starts.remove(category);
		if (start != null)
			line += " " + (SystemClock.elapsedRealtime() - start) + " ms";
		Log.i(TAG, line);
	}

	public static void sendPending()
	{
		Log.i(TAG, "dispatch");
	}
}
