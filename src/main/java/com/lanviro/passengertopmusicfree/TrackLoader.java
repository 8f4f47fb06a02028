package com.lanviro.passengertopmusicfree;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio item's track on its own worker thread. Problems are reported through
 * {@link LoadCallback#onError}: -1 the source cannot be opened, -2 the source has no tags (not a
 * failure), -3 reading the tags failed. Unless cancelled, a load always ends with
 * {@link LoadCallback#onLoaded}, whose result holds the tags read or null.
 */
final class TrackLoader extends Thread {

    interface LoadCallback {
        void onLoaded(TrackResult result);

        void onError(String message, int code);
    }

    private final String source;
    private final LoadCallback callback;
    private volatile boolean cancelled;

    private TrackLoader(AudioItem item, LoadCallback callback) {
        super("TrackLoader");
        this.source = item.url;
        this.callback = callback;
    }

    /** Starts reading the item's tags; the returned loader can be cancelled. */
    static TrackLoader load(AudioItem item, LoadCallback callback) {
        TrackLoader loader = new TrackLoader(item, callback);
        loader.start();
        return loader;
    }

    /** After this, the callback hears nothing more of this load. */
    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        TrackInfo info = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source != null && (source.startsWith("http://") || source.startsWith("https://"))) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
        } catch (RuntimeException e) {
            release(retriever);
            report(e, -1);
            finish(null);
            return;
        }
        try {
            TrackInfo read = new TrackInfo();
            read.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            read.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            read.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            read.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            read.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (read.title == null && read.artist == null && read.album == null
                    && read.year == null && read.genre == null) {
                if (!cancelled) {
                    callback.onError("No tags in " + source, -2);
                }
            } else {
                info = read;
            }
        } catch (RuntimeException e) {
            report(e, -3);
        }
        release(retriever);
        finish(info);
    }

    private void report(RuntimeException e, int code) {
        if (!cancelled) {
            callback.onError(e.getMessage() != null ? e.getMessage() : e.toString(), code);
        }
    }

    private void finish(TrackInfo info) {
        if (!cancelled) {
            callback.onLoaded(new TrackResult(info));
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // Nothing is left to do with a retriever that fails to close.
        }
    }
}
