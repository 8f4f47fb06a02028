package com.lanviro.passengertopmusicfree;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.lanviro.passengertopmusicfree.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The URL to CacheItem map of one cache file. Status changes are told to statusListener, and
 * files a merge deletes to deleteListener. The helper services read and write it on their own
 * threads, so the entries are only touched under this map's lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String from, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheStatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // the item of the URL, created READY when the map has none; callers hold the lock
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    public void setStatus(String url, CacheStatus status) {
        synchronized (this) {
            obtain(url).status = status;
        }
        CacheStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, status);
    }

    public synchronized CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    public synchronized void setProgress(String url, int percent) {
        obtain(url).progress = percent;
    }

    public synchronized void markSaved(String url, boolean saved) {
        obtain(url).saved = saved;
    }

    /**
     * True when a finished download is recorded for the URL.
     */
    public synchronized boolean isCached(String url) {
        return getItem(url).saved;
    }

    public synchronized boolean isDownloaded(String url) {
        return getItem(url).status == CacheStatus.DOWNLOADED;
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    public synchronized void setPath(String url, String path) {
        obtain(url).path = path;
    }

    /**
     * A file in getDirectory() named after the last segment of the URL's path, behind a hash of
     * the whole URL so that different URLs get different files.
     */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_"
                + (name != null ? name : "audio")).getPath();
    }

    /**
     * The app's audio folder on external storage, where getExternalFilesDir("audio") would be.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lanviro.passengertopmusicfree/files/audio").getPath();
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Adds the other map's entries. Where only one map has a finished download for a URL, that
     * entry stands; where both have one at different paths, this map's file is kept and the
     * other's is deleted and reported to deleteListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> incoming;
        synchronized (other) {
            incoming = new ArrayList<>(other.items.values());
        }
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            for (CacheItem theirs : incoming) {
                CacheItem mine = items.get(theirs.url);
                if (mine == null || (theirs.saved && !mine.saved)) {
                    items.put(theirs.url, theirs);
                } else if (theirs.saved && !mine.path.equals(theirs.path)) {
                    dropped.add(theirs);
                }
            }
        }
        for (CacheItem item : dropped) {
            boolean deleted = new File(item.path).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) listener.onFileDeleted(item.url, item.path, deleted);
        }
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    public void save(Context context, String filename) throws IOException {
        String text;
        try {
            JSONObject json = new JSONObject();
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    json.put(item.url, new JSONObject().put("path", item.path).put("status", item.status.name())
                            .put("progress", item.progress).put("saved", item.saved));
                }
            }
            text = json.toString();
        } catch (JSONException e) {
            throw new IOException("Unable to write the cache " + filename, e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries of the app's private file of that name for URLs this map does not hold.
     * Throws FileNotFoundException when there is no such file, and IOException when it cannot be
     * read.
     */
    public void load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        List<CacheItem> read = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> urls = json.keys();
            while (urls.hasNext()) {
                CacheItem item = new CacheItem(urls.next());
                JSONObject entry = json.getJSONObject(item.url);
                item.path = entry.getString("path");
                item.status = CacheStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.saved = entry.getBoolean("saved");
                read.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unable to read the cache " + filename, e);
        }
        synchronized (this) {
            for (CacheItem item : read) {
                if (!items.containsKey(item.url)) items.put(item.url, item);
            }
        }
    }
}
