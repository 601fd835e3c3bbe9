package com.selberia.radioAcidJazz;

import android.os.AsyncTask;

/**
 * Common base of the track-info fetches: the work runs in the background and its result goes to
 * the callback on the main thread. A cancelled task never calls back.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	private final MetadataCallback<Result> callback;

	protected MetadataTask(MetadataCallback<Result> callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Result result) {
		this.callback.onResult(result);
	}
}
