package com.selberia.radioAcidJazz;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of the media at the given URI (a path or an http(s) URL). Media that cannot be
 * read gives a Metadata without tags.
 */
public class FileMetadataTask extends MetadataTask<String, Metadata> {

	public FileMetadataTask(MetadataCallback<Metadata> callback) {
		super(callback);
	}

	@Override
	protected Metadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The variant with headers is the one that reads network URIs.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return Metadata.from(retriever);
		} catch (RuntimeException e) {
			return new Metadata();
		} finally {
			Metadata.release(retriever);
		}
	}
}
