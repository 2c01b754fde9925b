package com.mivorio.dev614087.app1005583;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the current one. In
 * the map of AUDIO_CACHE_FILENAME (the registered one, else read from its file), KEY is marked
 * cached and DOWNLOADED with the file PATH, and the map is written back. Answers SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it enters the foreground at once.
		startForeground(R.id.audio_cache_updater_notification,
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
						.setContentTitle(getString(R.string.updating_audio_cache))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.setOnlyAlertOnce(true)
						.setShowWhen(false)
						.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.mivorio.dev614087.app1005583.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.KEY");
			String path = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.PATH");
			String action;
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						InputStream in = openFileInput(filename);
						try {
							map = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
						} finally {
							in.close();
						}
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				map.setFlag(key, true);
				map.setPath(key, path);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				OutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try {
					map.write(out);
				} finally {
					out.close();
				}
				action = "com.mivorio.dev614087.app1005583.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				action = "com.mivorio.dev614087.app1005583.AudioCacheUpdater.broadcast.ERROR";
			}
			Intent reply = new Intent(action);
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			reply.putExtras(intent.getExtras());
			LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}
		stopForeground(true);
	}
}
