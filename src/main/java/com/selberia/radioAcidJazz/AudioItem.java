/*
 * Carries a playlist entry's address, tags and type, and crosses process and component boundaries
 * as a Parcelable. Equality covers all seven fields, so two items with one uri but different tags
 * differ; AudioService uses isSame to match a possibly null current item and isAsset to open a
 * track from assets.
 */
package com.selberia.radioAcidJazz;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track or station of a playlist.
 */
public class AudioItem implements Parcelable {
	/** The track-types resource array holds these names. */
	public enum Type {
		FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Its null uri makes isShareable, isDownloadable and isAsset all false.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Null matches only null.
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * Drops surrounding blanks and the trailing "/" and ";" of a Shoutcast stream address, so
	 * "http://host:8000/;" and "http://host:8000" name the same stream.
	 */
	public static String normalize(String uri) {
		// uri must be non-null. Trimming comes first, so "x/ ;" only loses ";" and ends as "x/ ".
		String s = uri.trim();
		while (s.endsWith("/") || s.endsWith(";")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	private boolean isHttp() {
		return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7)
				|| uri.regionMatches(true, 0, "https://", 0, 8));
	}

	public boolean isShareable() {
		return isHttp();
	}

	public boolean isDownloadable() {
		// Live streams are never offered for download, even over http.
		return isHttp() && !type.isLiveStream();
	}

	/** A relative path without a scheme: the file lies in the app's assets under the playlist folder. */
	public boolean isAsset() {
		return (uri != null) && !uri.startsWith("/") && (Uri.parse(uri).getScheme() == null);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
				&& (type == other.type);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { uri, title, artist, album, year, description, type });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			// Fields must be read in writeToParcel's order: the first two strings are uri and
			// title, and the rest are set afterwards.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
