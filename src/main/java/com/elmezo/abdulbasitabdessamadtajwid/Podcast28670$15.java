package com.elmezo.abdulbasitabdessamadtajwid;

/**
 * Called back with the outcome of loading the track for the captured audioItem.
 */
final class Podcast28670$15 implements TrackLoader.TrackLoadListener {
    final Podcast28670 podcast;

    final AudioItem audioItem;

    Podcast28670$15(Podcast28670 podcast28670, AudioItem audioItem) {
        podcast = podcast28670;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The result is paired with the item this listener was created for.
        Podcast28670.access$2700(podcast, audioItem, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the HTML. Other errors are ignored here, and lastBadHtml
        // keeps only the most recent page.
        if ((errorCode == -3) || (errorCode == -1)) {
            podcast.lastBadHtml = html;
        }
    }
}
