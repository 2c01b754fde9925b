package com.mivorio.dev614087.app1005583;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it enters the foreground at once. The channel
		// is the one AudioCacheService creates.
		startForeground(R.id.audio_cache_saver_notification,
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
						.setContentTitle(getString(R.string.saving_audio_cache))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.setOnlyAlertOnce(true)
						.setShowWhen(false)
						.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String action = "com.mivorio.dev614087.app1005583.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			try {
				OutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try {
					map.write(out);
				} finally {
					out.close();
				}
				action = "com.mivorio.dev614087.app1005583.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.mivorio.dev614087.app1005583.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
	}
}
