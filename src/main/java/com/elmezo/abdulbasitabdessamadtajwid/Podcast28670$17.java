package com.elmezo.abdulbasitabdessamadtajwid;

final class Podcast28670$17 implements Runnable {
    final Podcast28670 podcast;

    final AudioItem audioItem;

    Podcast28670$17(Podcast28670 podcast28670, AudioItem audioItem) {
        podcast = podcast28670;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast28670.access$4700(podcast);
        // Here access$4900 runs before any field is filled.
        Podcast28670.access$4900(podcast);
        podcast.trackInfoTitle = audioItem.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = audioItem.description;
        Podcast28670.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
