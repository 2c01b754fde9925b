/*
 * Fills the owner's track info fields from the playlist item alone, with its title and description
 * and every other tag blank, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev614087.app1005583;

final class AssetErrorRunnable implements Runnable {
	final Audio565191 owner;
	final AudioItem item;
	AssetErrorRunnable(Audio565191 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfo();
		// Set before showDialog(2), so the flag already reads true while that dialog is built.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
