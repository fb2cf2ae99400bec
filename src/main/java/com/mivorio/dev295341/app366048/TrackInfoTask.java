package com.mivorio.dev295341.app366048;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups a screen keeps while its loading dialog shows:
 * BadHtmlTask for streams, AssetTrackInfoTask and HttpInfoTask for file tags. The screens only
 * cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
