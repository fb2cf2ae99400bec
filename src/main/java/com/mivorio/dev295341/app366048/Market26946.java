/*
 * Opens a store page for the app named by a string resource, picking the branch from StoreLauncher
 * checks and recording each launch with Analytics. Each branch builds its own store URI and a
 * second http URL and passes both to openStoreLink.
 */
package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market26946 
{
	public void runIntent(Context context)
	{
		Context appContext = context.getApplicationContext();
		Resources res = appContext.getResources();
		
		String sublink = res.getString(R.string.Market26946_sublink);
		
		if(StoreLauncher.isAmazon())
		{
			String appId = sublink;
			appId = StoreLauncher.getAmazonAppId(appId);
			// An empty id from getAmazonAppId shows a toast instead of opening anything.
			if(appId.length() <= 0)
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
			else
			{
				String marketUri = "amzn://apps/" + appId;
				StoreLauncher.openStoreLink(context, marketUri, "http://www.amazon.com/gp/mas/dl/" + appId);
				Analytics.recordStart("Market", marketUri, null);
				Analytics.recordEnd("Market", "Amazon", null);
				Analytics.sendPending();
			}
		}
		else if (StoreLauncher.isSamsung())
		{
			String appId = sublink;
			appId = StoreLauncher.getSamsungAppId(context, appId);
			// A null or empty id skips opening silently, with no toast.
			if (appId != null && !appId.equals("")) {
				StoreLauncher.openStoreLink(context, appId, appId);
				Analytics.recordStart("Market", appId, null);
				Analytics.recordEnd("Market", "Samsung Apps", null);
				Analytics.sendPending();
			}
		}
		else
		{
			String urlSuffix = sublink;
			String marketUri = "market://" + urlSuffix;
			
			String playUri = "http://play.google.com/store/";
			if(urlSuffix.startsWith("details?") || urlSuffix.startsWith("developer?"))
				playUri += "apps/";
			else if(urlSuffix.startsWith("dev?"))
				playUri = "https://play.google.com/store/apps/";
			playUri += urlSuffix;
			
			StoreLauncher.openStoreLink(context, marketUri, playUri);
			Analytics.recordStart("Market", marketUri, null);
			Analytics.recordEnd("Market", "Google Play", null);
			Analytics.sendPending();
		}
		
		// Runs on every path, even when nothing was opened, so each call ends with one more end
		// event and a send.
		Analytics.recordEnd("Market", null, null);
		Analytics.sendPending();
	}
}
