package com.mivorio.dev614087.app1005583;

final class RemoteTrackInfoCallback implements RemoteMetadataTask.Callback {
	final Audio565191 owner;
	final AudioItem item;
	RemoteTrackInfoCallback(Audio565191 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/**
	 * Passes metadata straight to the owner.
	 */
	@Override public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	@Override public final void onFailure(String streamUrl, int errorCode) {
		// Only these two codes record the failing URI; a connection error may pass, so is not recorded.
		if (errorCode == RemoteMetadataTask.ERROR_FORMAT
			|| errorCode == RemoteMetadataTask.ERROR_NO_STATISTICS) {
			owner.lastBadUrl = streamUrl;
		}
		// Every failure ends the fetch: the progress dialog closes with the toast.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		new MissingTrackRunnable(owner).run();
	}
}
