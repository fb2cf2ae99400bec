/*
 * Reads the embedded tags of one bundled asset through a MediaMetadataRetriever and hands them to
 * a listener. doInBackground uses only the first descriptor, builds a TrackMetadata from it and
 * closes both the retriever and the descriptor on every path. onPostExecute passes the result to
 * the listener, or null when the retriever rejected the data.
 */
package com.mivorio.dev295341.app366048;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The task owns the descriptor it is given and closes it.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata>
{
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds)
    {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length are needed because an asset descriptor covers a slice of the
            // package file, not a whole file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackMetadata.from(retriever);
        }
        catch (RuntimeException e)
        {
            // Not a media file the retriever can read
            return null;
        }
        finally
        {
            // Each close sits in its own try, so a failing release still lets the descriptor
            // close.
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
            }
            try
            {
                fd.close();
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
