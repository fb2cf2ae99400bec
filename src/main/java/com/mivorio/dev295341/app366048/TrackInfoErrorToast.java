/*
 * Closes dialog 3 on the Radio65572 screen and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev295341.app366048;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    final Radio65572 radio;

    TrackInfoErrorToast(final Radio65572 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
