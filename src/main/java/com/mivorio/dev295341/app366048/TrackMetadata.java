package com.mivorio.dev295341.app366048;

import android.media.MediaMetadataRetriever;

/**
 * Title, artist, album and year tags of a file; each is "" when the file does not have it.
 */
final class TrackMetadata
{
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackMetadata(String title, String artist, String album, String year)
    {
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }

    /**
     * Reads the tags from a retriever whose data source is set. Returns null when none of the
     * four is there.
     */
    static TrackMetadata from(MediaMetadataRetriever retriever)
    {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist.length() == 0)
        {
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0)
        {
            // DATE looks like "20080101T000000.000Z": its first four digits are the year
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date.length() >= 4 && date.substring(0, 4).matches("[0-9]{4}"))
            {
                year = date.substring(0, 4);
            }
        }
        if (title.length() == 0 && artist.length() == 0 && album.length() == 0 && year.length() == 0)
        {
            return null;
        }
        return new TrackMetadata(title, artist, album, year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}
