/*
 * Makes a track the default sound of one type on an IntentService worker thread. onHandleIntent
 * reads the item, asset folder and sound type from the intent and opens the track with openTrack.
 * It then hands the stream to addToMediaStore on Android 10 and later, or to copyToSoundFolder
 * before that. Both name the copy with getFileName, describe it with getSoundValues and write it
 * through copy. The content URI they return becomes the default of its type, and any IOException
 * or RuntimeException along the way turns into the error broadcast instead.
 */
package com.mivorio.dev614087.app1005583;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. On its worker thread it copies
 * the track (an asset, a local file, the cached file of a remote track, or else the remote file
 * itself) into the shared Ringtones, Notifications or Alarms folder as a MediaStore audio entry
 * and sets that entry as the default of its type. It answers with the local broadcast
 * RINGTONE_SET, or ERROR with extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev614087.app1005583.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev614087.app1005583.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev614087.app1005583.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev614087.app1005583.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app1005583.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app1005583.extra.ERROR_MESSAGE";

    /**
     * The cache name given to AudioCacheService.getCache; its isCached and getFilePath answers
     * decide whether a remote track is read from disk instead of the network.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted, and there is
        // nothing to do then.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the sound becomes the ringtone; getSoundDirectory and getSoundValues
        // likewise treat any type other than notification or alarm as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        // A missing item makes openTrack throw NullPointerException, which the RuntimeException
        // branch below turns into the error broadcast with an empty title.
        try {
            Uri soundUri;
            InputStream in = openTrack(item, folder);
            // The input stream is closed here whatever happens, while copy closes only the output,
            // so each stream is closed exactly once.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    soundUri = addToMediaStore(in, item, type);
                } else {
                    soundUri = copyToSoundFolder(in, item, type);
                }
            } finally {
                in.close();
            }

            // This runs only after the copy has been fully written, so any failure before it
            // leaves the default setting unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            Intent errorIntent = new Intent(BROADCAST_ERROR);
            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_set_sound, item != null ? item.title : ""));
            broadcastManager.sendBroadcast(errorIntent);
        }
    }

    /**
     * Before Android 10 the copy is a file in the shared folder, added to the MediaStore by its
     * path.
     */
    private Uri copyToSoundFolder(InputStream in, AudioItem item, int type) throws IOException {
        // The public folder for the type, e.g. Ringtones for TYPE_RINGTONE, is created when
        // absent; if mkdirs fails and the folder still does not exist, the copy is aborted with an
        // IOException.
        File soundFolder = Environment.getExternalStoragePublicDirectory(getSoundDirectory(type));
        if (!soundFolder.isDirectory() && !soundFolder.mkdirs()) {
            throw new IOException("Cannot create " + soundFolder);
        }
        // The same track always maps to the same file name, so setting it again overwrites the
        // earlier file instead of adding another.
        File file = new File(soundFolder, getFileName(item.uri));
        copy(in, new FileOutputStream(file));

        String path = file.getAbsolutePath();
        ContentValues values = getSoundValues(item, file.getName(), type);
        values.put(MediaStore.MediaColumns.DATA, path);

        // A copy set before has a row for the same path already; it is replaced.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Rows are matched by their exact path; deleting nothing is normal for the first copy of a
        // track.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = getContentResolver().insert(contentUri, values);
        // A null from insert means no row was made, so there is no URI that could be set as the
        // default.
        if (soundUri == null) {
            throw new IOException("MediaStore insert failed for " + path);
        }
        return soundUri;
    }

    /**
     * From Android 10 on the MediaStore makes the file in the shared folder (it takes no path), and
     * the copy is written through it. A copy set before is overwritten.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // The lookup compares RELATIVE_PATH with the stored value, which ends in a slash, e.g.
        // "Ringtones/"; the insert uses the same string so that a later run finds this entry.
        String fileName = getFileName(item.uri);
        String relativePath = getSoundDirectory(type) + "/";
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();

        Uri soundUri = null;
        Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, fileName}, null);
        if (cursor != null) {
            try {
                // Only the first matching row is reused, and it keeps the title and flags it was
                // given when it was first inserted.
                if (cursor.moveToFirst()) {
                    soundUri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (soundUri == null) {
            ContentValues values = getSoundValues(item, fileName, type);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            soundUri = resolver.insert(collection, values);
            if (soundUri == null) {
                throw new IOException("MediaStore insert failed for " + fileName);
            }
        }

        // Mode "wt" truncates the existing file, so a shorter new track leaves none of the old
        // bytes behind.
        OutputStream out = resolver.openOutputStream(soundUri, "wt");
        if (out == null) {
            throw new IOException("Cannot write " + soundUri);
        }
        copy(in, out);
        return soundUri;
    }

    private ContentValues getSoundValues(AudioItem item, String fileName, int type) {
        ContentValues values = new ContentValues();
        // The title falls back to the file name when the item has no title or an empty one.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // Exactly one of the three flags is true for each of the three known types, and IS_MUSIC
        // is false so the copy is not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    private static String getSoundDirectory(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    /**
     * Copies everything from in and closes out; the caller closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads continue until -1; a read that returns 0 bytes simply writes nothing and the
            // loop goes on.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Sources are tried in order: a packaged asset, a local file path, the cached download of
        // a remote track, and finally the network.
        if (item.isAsset()) {
            // For example, folder "Audio565181" and uri "a.wav" open the asset
            // "Audio565181/a.wav".
            return getAssets().open(folder + "/" + item.uri);
        }
        if (item.stream == AudioItem.StreamType.FILE) {
            return new FileInputStream(item.uri);
        }

        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(item.uri)) {
            File cachedFile = new File(cache.getFilePath(item.uri));
            // A cache entry whose file no longer exists falls through to downloading the track
            // again.
            if (cachedFile.exists()) {
                return new FileInputStream(cachedFile);
            }
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int responseCode = connection.getResponseCode();
        // Only 200 is accepted, and the connection is closed before throwing so it is not left
        // open.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + " for " + item.uri);
        }
        // The caller owns this stream and closes it after the copy.
        return connection.getInputStream();
    }

    /**
     * The last path segment of the track's URI or path, without a query.
     */
    private static String getFileName(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query != -1) {
            name = name.substring(0, query);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static String getMimeType(String fileName) {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot != -1) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        }
        return mimeType != null ? mimeType : "audio/*";
    }
}
