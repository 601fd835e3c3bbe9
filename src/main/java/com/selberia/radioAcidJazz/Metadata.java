package com.selberia.radioAcidJazz;

import android.media.MediaMetadataRetriever;
import android.util.SparseArray;

/**
 * The tags of a file or asset, keyed by MediaMetadataRetriever.METADATA_KEY_* constants.
 */
public class Metadata {
	private static final int[] KEYS = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_BITRATE };

	private final SparseArray<String> tags = new SparseArray<String>();

	public SparseArray<String> getTags() {
		return this.tags;
	}

	/**
	 * The tags StreamInfo uses, from a retriever whose data source is set.
	 */
	static Metadata from(MediaMetadataRetriever retriever) {
		Metadata metadata = new Metadata();
		for (int key : KEYS) {
			String value = retriever.extractMetadata(key);
			if (value != null)
				metadata.tags.put(key, value);
		}
		return metadata;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// release() declares IOException from API 29 on; there is nothing left to free
		}
	}
}
