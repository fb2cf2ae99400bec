/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev295341.app366048;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Radio65613 radio;

	UnableToGetTrackInfoRunnable(Radio65613 activity) {
		super();
		this.radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
