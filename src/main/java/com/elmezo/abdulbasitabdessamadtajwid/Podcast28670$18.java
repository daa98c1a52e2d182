package com.elmezo.abdulbasitabdessamadtajwid;

import android.widget.Toast;

final class Podcast28670$18 implements Runnable {
    final Podcast28670 podcast;

    Podcast28670$18(Podcast28670 podcast28670) {
        podcast = podcast28670;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
