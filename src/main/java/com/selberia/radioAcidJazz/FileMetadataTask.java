package com.selberia.radioAcidJazz;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of the media at the given URI (a path, a file: URI or an http(s) URL). Media that
 * cannot be read gives a Metadata without tags.
 */
public class FileMetadataTask extends MetadataTask<String, Metadata> {

	public FileMetadataTask(MetadataCallback<Metadata> callback) {
		super(callback);
	}

	@Override
	protected Metadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Opens a path in this process; hands a URI with another scheme to the media server.
			retriever.setDataSource(uris[0]);
			return Metadata.from(retriever);
		} catch (RuntimeException e) {
			return new Metadata();
		} finally {
			Metadata.release(retriever);
		}
	}
}
