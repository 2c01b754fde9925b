/*
 * Fills track info from a TrackInfo result, taking the title and description from the item and the
 * artist, album and year from the result. When the result is null, those three become empty
 * strings, and the shoutcast field is always left empty.
 */
package com.mivorio.dev614087.app1005583;

/**
 * Clears dialog 3 and the earlier track info, fills the owner's track info fields, then shows dialog 2.
 */
final class Audio565188_LocalTrackInfoCallback implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // Set the track info empty
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Binding follows the field assignments; prepareTrackInfo and showDialog come after it and
        // after the flag is set.
        owner.bindTrackInfo();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
	}

	private final AudioItem item;

	private final Audio565188 owner;

	Audio565188_LocalTrackInfoCallback(Audio565188 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

}
