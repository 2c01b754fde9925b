/*
 * Takes the tags read for one AudioItem and copies them, with the item's own title and
 * description, into the owning screen's track info fields before that screen shows its track info
 * dialog.
 */
package com.mivorio.dev614087.app1005583;

final class LocalTrackInfoCallback implements TrackInfoCallback {
	final Audio565191 owner;
	final AudioItem item;
	LocalTrackInfoCallback(Audio565191 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	/**
	 * Removes dialog 3, then fills every track field before binding and showing dialog 2.
	 */
	@Override public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog, with empty artist, album and year.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
