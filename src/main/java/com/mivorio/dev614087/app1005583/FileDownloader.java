/*
 * Runs download requests one at a time on the IntentService worker thread, copying a source URI
 * into a file through FileCopier and reporting each stage as local broadcasts that carry the
 * request's extras. onHandleIntent reads a request, stores its source and timestamp in shared
 * fields, and calls downloadFile, which holds a Wi-Fi lock while the copy runs. A cancel request
 * is acted on in onStartCommand on the main thread before it is queued: it sets the cancelled
 * flags, and ProgressListener hands its flag back to the copier at each progress check. onDestroy
 * sets the same flags.
 */
package com.mivorio.dev614087.app1005583;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Source and timestamp of the current download, written by onHandleIntent on the worker thread
	 * and read by onStartCommand on the main thread to match cancel requests; volatile makes each
	 * write visible to the other thread.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy and cleared when each new request starts; decides
	 * whether onHandleIntent reports CANCELLED instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each download, so a cancel flag set on one copy does not carry over to the
	 * next.
	 */
	ProgressListener progressListener;
	LocalBroadcastManager broadcastManager;

	/**
	 * Receives the copier's callbacks for one download: the copier gives it the total size, asks
	 * how many bytes to copy between checks, and at each check learns whether to stop.
	 */
	final class ProgressListener implements FileCopier.CopyListener {
		private long totalBytes;
		private String fromUri;
		private Intent requestIntent;
		boolean cancelled;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		// Reports progress unless cancelled; the return value tells the copier whether to stop.
		@Override
		public final boolean cancelled(long progressBytes) {
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);

			return cancelled;
		}

		@Override
		public final int bytesBetweenChecks() {
			// Checks every 5% of the total, but never more often than every 2 MiB: 100,000,000
			// bytes gives 5,000,000, while 10,000,000 bytes gives 500,000 and so 2,097,152.
			return Math.max((int) (0.05 * totalBytes), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Returns the file written, the existing file when overwrite is off, or null when an argument
	 * is null or the copy throws IOException; a directory path gets a file name guessed from the
	 * URI.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		File destFile = null;
		if (fromUri != null && toPath != null) {
			destFile = new File(toPath);

			if (destFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename != null) {
					destFile = new File(destFile, filename);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}

			// With overwrite off an existing file is kept untouched and returned, so
			// onHandleIntent still reports it as DOWNLOADED.
			if (overwrite || !destFile.exists()) {
				WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

				try {
					if (lock != null) {
						// Not reference counted, so the single release in the finally block frees
						// the lock whatever happened during acquire.
						lock.setReferenceCounted(false);
						try {
							lock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}

					broadcastDownloading(fromUri, destFile.getAbsolutePath(), requestIntent);
					// The listener gets its own copy of the request so its progress broadcasts
					// carry the request's extras.
					progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
					FileCopier.copy(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), requestIntent);
					// A null result keeps onHandleIntent from also reporting DOWNLOADED after this
					// ERROR.
					destFile = null;
				} finally {
					// Release only when held, since acquire may have failed above.
					if (lock != null && lock.isHeld())
						lock.release();
				}
			}
		}
		return destFile;
	}

	/**
	 * Each broadcast starts from the request's extras and then adds its own, so a FROM_URI or
	 * TO_PATH already in the request is overwritten by the values passed here.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent);
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any request arrives, since every broadcast method sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Lets a running copy stop at its next progress check instead of running on after the
		// service is destroyed.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev614087.app1005583.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI");
					// A missing timestamp reads as 0 and disables the age check: with a current
					// download at 1000, a cancel at 900 is refused, while one at 1000, 1200 or 0
					// is allowed.
					long timestamp = intent.getLongExtra("com.mivorio.dev614087.app1005583.extra.TIMESTAMP", 0);
					// A cancel request older than the current download is ignored.
					boolean cancelAllowed = true;
					if (timestamp != 0 && this.timestamp != 0) {
						cancelAllowed = timestamp >= this.timestamp;
					}
					// A cancel without FROM_URI stops whatever is running; an empty FROM_URI
					// matches nothing; otherwise it must name the current source.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && cancelAllowed)) {
						cancelled = true;
						if (progressListener != null)
							progressListener.cancelled = true;
						broadcastCancelled(sourceUri, intent);
					}
				}
			}
		}

		// The cancel intent is queued as well, and onHandleIntent returns at once for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request is handled in onStartCommand; it is no download.
		if ("com.mivorio.dev614087.app1005583.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// The service keeps running after a cancel, for the downloads queued behind it.
		cancelled = false;
		sourceUri = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev614087.app1005583.extra.TIMESTAMP", 0);
		String destPath = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev614087.app1005583.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite is on unless the request turns it off.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app1005583.extra.OVERWRITE", true);

		if (sourceUri != null && destPath != null) {
			File destFile = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// The cancel flag is checked first, so an interrupted copy is reported as cancelled
			// even when downloadFile returned a file.
			if (cancelled)
				broadcastCancelled(sourceUri, intent);
			else if (destFile != null)
				broadcastDownloaded(sourceUri, destFile.getAbsolutePath(), intent);
		} else {
			// Reached when FROM_URI or TO_PATH is missing; sourceUri may be null here.
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
		}
	}
}
