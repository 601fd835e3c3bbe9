package com.selberia.radioAcidJazz;

/**
 * Told by an AudioCacheMap when an item's status changes.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
