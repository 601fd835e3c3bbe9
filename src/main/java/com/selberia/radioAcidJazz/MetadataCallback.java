package com.selberia.radioAcidJazz;

/**
 * Receives the result of a MetadataTask on the main thread.
 */
public interface MetadataCallback<T> {
	void onResult(T result);
}
