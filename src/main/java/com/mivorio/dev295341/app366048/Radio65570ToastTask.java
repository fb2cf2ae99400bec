/*
 * A Runnable that closes the busy track-info dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev295341.app366048;

import android.widget.Toast;

final class Radio65570ToastTask implements Runnable {
	final private Radio65570 radio;
	Radio65570ToastTask(final Radio65570 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(Radio65570.TRACK_INFO_DIALOG_BUSY);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
