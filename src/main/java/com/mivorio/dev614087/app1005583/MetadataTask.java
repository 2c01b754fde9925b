package com.mivorio.dev614087.app1005583;

import android.os.AsyncTask;

/**
 * The common type of the track info tasks, so a screen keeps the running one in one field and can
 * cancel it. Each task reads in the background and reports to its callback in onPostExecute, on
 * the main thread; a cancelled task reports nothing.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
