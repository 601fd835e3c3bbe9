package com.selberia.radioAcidJazz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its descriptor, which the task closes. An asset that cannot
 * be read gives a Metadata without tags.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, Metadata> {

	public AssetMetadataTask(MetadataCallback<Metadata> callback) {
		super(callback);
	}

	@Override
	protected Metadata doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return Metadata.from(retriever);
		} catch (RuntimeException e) {
			return new Metadata();
		} finally {
			Metadata.release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				// the tags are read already
			}
		}
	}
}
