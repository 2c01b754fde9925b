/*
 * Shows the track info dialog (id 2) for an item whose asset failed, closing dialog 3 first. It
 * fills only the title and description from the item and blanks the artist, album, year and
 * shoutcast fields.
 */
package com.mivorio.dev614087.app1005583;

final class Audio565188_AssetErrorRunnable implements Runnable {

		@Override
		public final void run() {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            // Unlike the local callback, prepareTrackInfo runs here before the fields are filled,
            // not after binding.
            owner.prepareTrackInfo();

            owner.trackInfoTitle = item.title;
            // Set the track info empty
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Binds only after every field has been set, so the dialog shows the item's values.
            owner.bindTrackInfo();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
		
    private final AudioItem item;
    private final Audio565188 owner;

	Audio565188_AssetErrorRunnable(Audio565188 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

}
