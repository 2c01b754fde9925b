/*
 * Runnable that closes dialog 3 and clears the track fields. It fills them with only the item's
 * title and description, leaving artist, album, genre and details empty, then binds them and shows
 * dialog 2.
 */
package com.mivorio.dev614087.app1005583;

final class AudioDetailFallbackTask implements Runnable {

    final Audio565186 audio;
    final AudioItem item;

    AudioDetailFallbackTask(Audio565186 audioListing, AudioItem audioItem) {
        this.audio = audioListing;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfo();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoDetails = "";
        audio.infoDescription = item.description;
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
