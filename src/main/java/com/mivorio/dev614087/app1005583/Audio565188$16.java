package com.mivorio.dev614087.app1005583;

/** 
 * Handles events from a track listener.
 *
 */
final class Audio565188$16 implements RemoteMetadataTask.Callback {

	@Override
	public final void onMetadata(StreamMetadata audiodata) {
		owner.showTrackInfo(item, audiodata);
		
	}

	@Override
	public final void onFailure(String uri, int responseCode) {
        // Only these two codes record the failing URI; other codes may pass, so are not recorded.
        if (responseCode == -3 || responseCode == -1) {
            // Remember the URL that failed
            owner.lastBadUrl = uri;
        }
        // Every failure ends the lookup: the progress dialog closes with the toast.
        owner.currentMetadataTask = null;
        owner.pendingTrackInfoItem = null;
        new Audio565188$19(owner).run();

	}

    private final AudioItem item;

	private final Audio565188 owner;
	
	Audio565188$16(Audio565188 owner2, AudioItem item) {
		this.owner = owner2; 
		this.item = item;
	}

}
