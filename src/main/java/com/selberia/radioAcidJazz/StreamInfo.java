package com.selberia.radioAcidJazz;

import android.media.MediaMetadataRetriever;
import android.util.SparseArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the track-info dialog shows: the song title, and for a live station the counts of its
 * server's status page. Bitrate is in kbps; online is the server's stream status (1 = on air).
 */
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo();
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private String songTitle = "";

	private StreamInfo() {
	}

	/**
	 * From a file's tags: the title tag, and the bitrate tag (bits per second) rounded to kbps.
	 */
	public StreamInfo(SparseArray<String> tags) {
		this.songTitle = tags.get(MediaMetadataRetriever.METADATA_KEY_TITLE, "");
		String rate = tags.get(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (rate != null)
			this.bitrate = (int) ((Long.parseLong(rate.trim()) + 500) / 1000);
	}

	/** The one "nothing known" instance; callers compare with it by identity. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return this.songTitle;
	}

	/**
	 * Parses a status page whose body reads "currentlisteners,streamstatus,peaklisteners,
	 * maxlisteners,uniquelisteners,bitrate,songtitle". The title is everything after the sixth comma,
	 * so it may hold commas. Missing or blank fields count as 0 (the title as ""); a field that is
	 * not a number throws NumberFormatException.
	 */
	static StreamInfo fromStatusPage(String page) {
		Matcher body = BODY.matcher(page);
		String[] fields = (body.find() ? body.group(1) : page).split(",", 7);
		StreamInfo info = new StreamInfo();
		info.currentListeners = number(fields, 0);
		info.online = number(fields, 1);
		info.peakListeners = number(fields, 2);
		info.maxListeners = number(fields, 3);
		info.uniqueListeners = number(fields, 4);
		info.bitrate = number(fields, 5);
		info.songTitle = fields.length > 6 ? fields[6].trim() : "";
		return info;
	}

	private static int number(String[] fields, int index) {
		if ((index >= fields.length) || (fields[index].trim().length() == 0))
			return 0;
		return Integer.parseInt(fields[index].trim());
	}
}
