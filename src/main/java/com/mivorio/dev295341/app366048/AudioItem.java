/*
 * Holds one playlist entry's address, display text and kind, and parcels it for broadcasts. The
 * constructor turns a null uri, title or description into "" and a null type into ASSET, so the
 * other methods compare strings without null checks. artist, album and year start empty and are
 * set after construction. TrackType.fromCode picks the kind from a code string or, failing that,
 * from the shape of the address.
 */
package com.mivorio.dev295341.app366048;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: an asset file name (relative to the playlist folder) or a network URL.
 */
public class AudioItem implements Parcelable
{
	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType type;

	public enum TrackType
	{
		ASSET, FILE, STREAM, PLAYLIST;

		/**
		 * A live stream, or a .pls/.m3u that resolves to one.
		 */
		public boolean isLive()
		{
			return this == STREAM || this == PLAYLIST;
		}

		static TrackType fromCode(String code, String uri)
		{
			if(code != null)
			{
				for(TrackType t : values())
				{
					// The match ignores case and surrounding spaces, so " stream " gives STREAM.
					if(t.name().equalsIgnoreCase(code.trim()))
						return t;
				}
			}
			return (uri == null || !uri.contains("://")) ? ASSET : FILE;
		}
	}

	AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri == null ? "" : uri;
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.type = type == null ? TrackType.ASSET : type;
	}

	public boolean hasUri()
	{
		return !uri.isEmpty() && uri.contains("://");
	}

	public boolean isCacheable()
	{
		// Only FILE items count as cacheable; STREAM and PLAYLIST addresses also contain "://" but
		// are live.
		return type == TrackType.FILE;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	public boolean isSameAs(AudioItem other)
	{
		// Two items match only when the uri is non-empty and equal and the titles are equal, so
		// two empty items never match here; areSame still returns true when both are the same
		// reference.
		return other != null && !uri.isEmpty() && uri.equals(other.uri) && title.equals(other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		if(a == b)
			return true;
		if(a == null || b == null)
			return false;
		return a.isSameAs(b);
	}

	public static AudioItem empty()
	{
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Reads in the order writeToParcel writes; the type passed as null first gets the
			// constructor's ASSET default and is then replaced by the parcelled name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
