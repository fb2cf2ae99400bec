/*
 * Closes Radio65604's fetching-track-info dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev295341.app366048;

import android.widget.Toast;

final class Radio65604ToastTask implements Runnable {
						final Radio65604 radio;

						Radio65604ToastTask(Radio65604 radio) {
							this.radio = radio;
						}

						@Override
						public final void run() {
							radio.removeDialog(Radio65604.Key_Get_Track_Info);
							Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					}
