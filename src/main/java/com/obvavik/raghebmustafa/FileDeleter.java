package com.obvavik.raghebmustafa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onResult(boolean ok);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for (String path : paths) {
			File file = new File(path);
			ok &= file.delete() || !file.exists();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (callback != null) {
			callback.onResult(ok);
		}
	}
}
