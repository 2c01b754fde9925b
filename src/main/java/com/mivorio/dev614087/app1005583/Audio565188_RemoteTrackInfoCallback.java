package com.mivorio.dev614087.app1005583;

/**
 * Receives the result of a live stream's remote metadata lookup for the track info dialog.
 *
 */
final class Audio565188_RemoteTrackInfoCallback implements RemoteMetadataTask.Callback {

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
		
	}

	@Override
	public final void onFailure(String streamUrl, int errorCode) {
        // Only these two codes record the failing URI; other codes may pass, so are not recorded.
        if (errorCode == RemoteMetadataTask.ERROR_FORMAT || errorCode == RemoteMetadataTask.ERROR_NO_STATISTICS) {
            // Remember the URL that failed
            owner.lastBadUrl = streamUrl;
        }
        // Every failure ends the lookup: the progress dialog closes with the toast.
        owner.currentMetadataTask = null;
        owner.pendingTrackInfoItem = null;
        new Audio565188_MissingTrackRunnable(owner).run();

	}

    private final AudioItem item;

	private final Audio565188 owner;
	
	Audio565188_RemoteTrackInfoCallback(Audio565188 owner, AudioItem item) {
		this.owner = owner; 
		this.item = item;
	}

}
