/*
 * Reads the tags of a packaged audio asset on a worker pass using MediaMetadataRetriever and hands
 * the resulting TrackInfo to the callback in onPostExecute. The result is null when no descriptor
 * is given or the data source cannot be read.
 */
package com.misadex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a packaged asset; execute(afd) closes the descriptor when it is done. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params.length > 0 ? params[0] : null;
        if (afd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset shares its file with others, so only its offset and length are read;
            // UNKNOWN_LENGTH means the descriptor runs to the end, and the whole descriptor is
            // used.
            if (afd.getLength() == AssetFileDescriptor.UNKNOWN_LENGTH) {
                retriever.setDataSource(afd.getFileDescriptor());
            } else {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The file could not be opened or read.
            return null;
        } finally {
            // Each close is caught on its own, so a failed release still closes the descriptor.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The callback receives null on a missing descriptor or read failure.
        callback.onTrackInfo(info);
    }
}
