/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev614087.app1005583;

import android.widget.Toast;

final class MissingTrackRunnable implements Runnable {
	final Audio565191 owner;
	MissingTrackRunnable(Audio565191 owner) {
		this.owner = owner;
	}
	@Override public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
