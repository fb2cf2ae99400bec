package com.mivorio.dev295341.app366048;

import android.widget.Toast;

/**
 * Dismisses the loading dialog and reports by toast that track info could not be retrieved.
 */
final class RadioUnableToGetInfoTask implements Runnable {
	final Radio65041 radio;
	
	RadioUnableToGetInfoTask(Radio65041 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(Radio65041.LOADING_TRACK_INFO_DIALOG_ID);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
