package com.selberia.radioAcidJazz;

/**
 * One entry of the audio cache. fileName is relative to the cache directory and empty while no
 * file is stored; progress is the saved playback position.
 */
public class CacheItem {
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public Status status = Status.NONE;
	public boolean pinned;
	public String fileName = "";
	public int progress;

	CacheItem() {
	}

	CacheItem(CacheItem other) {
		status = other.status;
		pinned = other.pinned;
		fileName = other.fileName;
		progress = other.progress;
	}

	/**
	 * One shared item standing for "not in the cache". Read it, never change it.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
