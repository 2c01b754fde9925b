package com.mivorio.dev614087.app1005583;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from the app's private file FILENAME, registers it with
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is
 * echoed in the reply.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev614087.app1005583.extra.MERGE_AND_DELETE", false);
		String action;
		try {
			InputStream in = openFileInput(filename);
			try {
				AudioCacheMap map = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
				// Registered before LOADED, because the cache service looks the map up by name.
				AudioCacheService.putCache(filename, map);
			} finally {
				in.close();
			}
			action = "com.mivorio.dev614087.app1005583.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.mivorio.dev614087.app1005583.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.mivorio.dev614087.app1005583.AudioCacheLoader.broadcast.ERROR";
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev614087.app1005583.extra.FILENAME", filename);
		if (mergeAndDelete)
			reply.putExtra("com.mivorio.dev614087.app1005583.extra.MERGE_AND_DELETE", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
