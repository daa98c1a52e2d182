/*
 * Connects an asset source to TrackInfoTask: load hands the descriptor's byte range to a
 * MediaMetadataRetriever, closes the descriptor in every case, and then either passes the
 * retriever to readMetadata or reports the error through fail.
 */
package com.elmezo.abdulbasitabdessamadtajwid;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate of an asset file (LoadResult.none() when it has neither). Execute
 * it with the asset's descriptor (AssetManager.openFd, which needs the asset stored
 * uncompressed); the task closes it. Codes: {@link LoadListener#OK}, or
 * {@link LoadListener#ERROR_UNREADABLE} when the file cannot be read.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoLoader(LoadListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult load(AssetFileDescriptor descriptor) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's bytes inside the packed application file; the
            // plain file descriptor alone would cover the whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } catch (RuntimeException e) {
            // Released here because readMetadata, which takes the retriever on the other path, is
            // not reached.
            release(retriever);
            return fail(LoadListener.ERROR_UNREADABLE);
        } finally {
            try {
                // The retriever no longer needs the descriptor once setDataSource has returned, so
                // it is closed on both outcomes.
                descriptor.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
        return readMetadata(retriever);
    }
}
