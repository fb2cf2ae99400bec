// Stand-in for the ad SDK, which is not available to this build: it shows no ad and hides the ad slot.
package com.mivorio.dev295341.app366048;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void showBanner(Activity activity, LinearLayout container)
	{
		if (container != null)
		{
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	public static void resume()
	{
	}
}
