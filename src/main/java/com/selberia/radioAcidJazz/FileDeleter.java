package com.selberia.radioAcidJazz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean ok);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for (String path : paths) {
			ok &= new File(path).delete();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		callback.onResult(ok);
	}
}
