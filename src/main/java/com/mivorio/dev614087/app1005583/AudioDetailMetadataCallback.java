/*
 * TrackInfoCallback that closes dialog 3 and fills the track fields with the item's title and
 * description. Artist, album and genre come from the received TrackInfo, or are left empty when it
 * is null. It then binds the fields and shows dialog 2.
 */
package com.mivorio.dev614087.app1005583;

final class AudioDetailMetadataCallback implements TrackInfoCallback {

    final Audio565186 audio;
    final AudioItem item;

    AudioDetailMetadataCallback(Audio565186 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoDetails = "";
        audio.infoDescription = item.description;
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(2);
    }
}
