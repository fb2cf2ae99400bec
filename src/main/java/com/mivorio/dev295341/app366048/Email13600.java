/*
 * Reads an address, subject and body from string resources, passes them to
 * StoreLauncher.sendEmail, then logs a start and an end event under "Email".
 */
package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.content.res.Resources;

public class Email13600 
{
	public void runIntent(Context context)
	{
		Context appContext = context.getApplicationContext();
		Resources res = appContext.getResources();
		
		String address = res.getString(R.string.Email13600_address);
		
		String subject = res.getString(R.string.Email13600_subject);
		
		String text = res.getString(R.string.Email13600_text);
		StoreLauncher.sendEmail(context, address, subject, text);
		Analytics.recordStart("Email", address, subject);
		// The end event is logged straight after the start, with null details.
		Analytics.recordEnd("Email", null, null);
	}
}
