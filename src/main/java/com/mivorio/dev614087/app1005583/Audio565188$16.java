package com.mivorio.dev614087.app1005583;

/** 
 * Handles events from a track listener.
 *
 */
final class Audio565188$16 implements TrackListener.Callback {

	@Override
	public final void onAudioData(AudioData audiodata) {
		owner.trackAdded(item, audiodata);
		
	}

	@Override
	public final void onError(String uri, int responseCode) {
        // Only these two codes record the failing URI; other codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            // Remember the URL that failed
            owner.lastBadUrl = uri;
        }
        
	}

    private final AudioItem item;

	private final Audio565188 owner;
	
	Audio565188$16(Audio565188 owner2, AudioItem item) {
		this.owner = owner2; 
		this.item = item;
	}

}
