/*
 * Closes the track-info progress dialog and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev295341.app366048;

import android.widget.Toast;

final class Radio65603ToastTask implements Runnable
{
	final Radio65603	radio;

	Radio65603ToastTask(Radio65603 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(Radio65603.TRACKINFO_DIALOG_PROGRESS);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
