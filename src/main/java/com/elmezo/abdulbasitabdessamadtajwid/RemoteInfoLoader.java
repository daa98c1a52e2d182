/*
 * Opens a track in a MediaMetadataRetriever, picking the data source by the URI's scheme, and
 * hands the retriever to the inherited metadata reading.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the title and bitrate of an audio file that is not an asset (LoadResult.none() when it
 * has neither). Execute it with the track's URI: an http(s) URL, which is read over the network,
 * or a file path or file: URI. Codes: {@link LoadListener#OK}, or
 * {@link LoadListener#ERROR_UNREADABLE} when the file cannot be reached or read.
 */
public class RemoteInfoLoader extends TrackInfoTask<String> {

    public RemoteInfoLoader(LoadListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = uri.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "audio/*");
                // The header-map overload is the one that reads over HTTP; the Accept header asks
                // the server for audio.
                retriever.setDataSource(uri, headers);
            } else if (lower.startsWith("file:")) {
                // setDataSource(String) expects a path, so Uri parsing strips the file: prefix and
                // decodes escapes such as %20.
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            release(retriever);
            return fail(LoadListener.ERROR_UNREADABLE);
        }
        return readMetadata(retriever);
    }
}
