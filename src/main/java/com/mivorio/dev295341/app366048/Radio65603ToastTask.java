package com.mivorio.dev295341.app366048;

import android.widget.Toast;

final class Radio65603$18 implements Runnable
{
	final Radio65603	outer;

	Radio65603$18(Radio65603 radio65603)
	{
		outer = radio65603;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows only a toast; no track info dialog opens on this path.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
