package com.elmezo.abdulbasitabdessamadtajwid;

final class Podcast28670$16 implements TrackInfoCallback {
    final Podcast28670 podcast;

    final AudioItem audioItem;

    Podcast28670$16(Podcast28670 podcast28670, AudioItem audioItem) {
        podcast = podcast28670;
        this.audioItem = audioItem;
    }

    /**
     * Fills the track-info fields and then shows dialog 2. A null trackInfo leaves artist, album
     * and year as empty strings, not null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast28670.access$4700(podcast);
        podcast.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        Podcast28670.access$4500(podcast);
        podcast.showingTrackInfo = true;
        // Unlike Podcast28670$17, access$4900 runs after the fields are filled and
        // showingTrackInfo is set.
        Podcast28670.access$4900(podcast);
        podcast.showDialog(2);
    }
}
