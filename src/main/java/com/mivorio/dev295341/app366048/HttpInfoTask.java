/*
 * Chooses a MediaMetadataRetriever data source from the URL's form and reads the tags into a
 * TrackMetadata in the background step. It then hands the result, or null on any failure, to the
 * listener in onPostExecute.
 */
package com.mivorio.dev295341.app366048;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file given by its URL: over the network, or from a local path or file: URL.
 */
class HttpInfoTask extends TrackInfoTask<String, TrackMetadata>
{
    private final TrackInfoListener listener;

    HttpInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls)
    {
        String url = urls[0];
        // Only the first URL is used; a null or empty one yields null for the listener.
        if (url == null || url.length() == 0)
        {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            String scheme = Uri.parse(url).getScheme();
            // No scheme means a plain path such as "/music/a.mp3"; a file: URL is reduced to its
            // path so the path overload can read it.
            if (scheme == null)
            {
                retriever.setDataSource(url);
            }
            else if ("file".equalsIgnoreCase(scheme))
            {
                retriever.setDataSource(Uri.parse(url).getPath());
            }
            else
            {
                // Only the overload with headers accepts network URLs
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            return TrackMetadata.from(retriever);
        }
        catch (RuntimeException e)
        {
            // Unreadable sources raise unchecked exceptions from setDataSource, and these become a
            // null result.
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        listener.onTrackInfo(metadata);
    }
}
