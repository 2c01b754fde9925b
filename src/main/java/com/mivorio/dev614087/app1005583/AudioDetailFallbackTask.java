package com.mivorio.dev614087.app1005583;

/**
 * Shows dialog 2 with only the item's title and description, clearing fields left from an earlier
 * track.
 */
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
        Audio565186.access$5300(audio);
        Audio565186.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoDetails = "";
        audio.infoDescription = item.description;
        Audio565186.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
