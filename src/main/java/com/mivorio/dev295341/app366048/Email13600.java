package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.content.res.Resources;

public class Email13600 
{
	public void runIntent(Context context)
	{
		// Resources come from the application context; the caller's context is still the one
		// passed to the email launcher.
		Context appContext = context.getApplicationContext();
		Resources res = appContext.getResources();
		
		String tagValue = null;
		tagValue = res.getString(R.string.Email13600_address);
		
		String title = res.getString(R.string.Email13600_subject);
		
		String emailIntent = res.getString(R.string.Email13600_text);
		StoreLauncher.sendEmail(context, tagValue, title, emailIntent);
		// Start and end are recorded together right after launch, so no duration is tracked.
		Analytics.recordStart("Email", tagValue, title);
		Analytics.recordEnd("Email", null, null);
	}
}
