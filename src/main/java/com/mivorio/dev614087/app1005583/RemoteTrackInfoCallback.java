package com.mivorio.dev614087.app1005583;

final class RemoteTrackInfoCallback implements RemoteMetadataTask.Callback {
	final Audio565191 owner;
	final AudioItem item;
	RemoteTrackInfoCallback(Audio565191 parm1, AudioItem ai) {
		owner = parm1;
		item = ai;
	}
	/**
	 * Passes metadata straight to the owner.
	 */
	@Override public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	@Override public final void onFailure(String html, int ex) {
		// Only codes -3 and -1 keep the returned html; other failures may pass, so are not kept.
		if (ex == -3
			|| ex == -1) {
			owner.lastBadHtml = html;
		}
		// Every failure ends the fetch: the progress dialog closes with the toast.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		new MissingTrackRunnable(owner).run();
	}
}
