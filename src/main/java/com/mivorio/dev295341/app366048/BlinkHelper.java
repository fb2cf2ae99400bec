package com.mivorio.dev295341.app366048;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every half second on the main thread between start() and stop().
 */
public class BlinkHelper
{
	private static final long INTERVAL = 500;

	private final Runnable action;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			action.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkHelper(Runnable action)
	{
		this.action = action;
	}

	public void start()
	{
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
