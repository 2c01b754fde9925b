package com.mivorio.dev614087.app1005583;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultCallback {
		void onResult(boolean result);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null)
			callback.onResult(result);
	}
}
