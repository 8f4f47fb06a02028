package com.lanviro.passengertopmusicfree;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its id, its attributes and its tracks. PlaylistLoader reads and writes one to a file
 * in the app's private files (java.util.Properties); PlaylistExpander builds one from the four
 * track arrays of a screen.
 */
public class Playlist {

  public String id;
  public String name;
  public String title;
  public String description;
  public String owner;
  public String author;
  public String category;
  public String version;
  public String genre;
  public String imageUrl;
  public String artwork;
  public String trackType;
  public boolean usingDefaultImages;
  public String trackTypeOverride;
  public String unexpandedTitle;
  public String audioItemSource;
  public final List<AudioItem> items = new ArrayList<>();

  public Playlist(String id, String name) {
    this.id = id;
    this.name = name;
  }

  void writeAttributes(Properties p) {
    put(p, "id", id);
    put(p, "name", name);
    put(p, "title", title);
    put(p, "description", description);
    put(p, "owner", owner);
    put(p, "author", author);
    put(p, "category", category);
    put(p, "version", version);
    put(p, "genre", genre);
    put(p, "imageUrl", imageUrl);
    put(p, "artwork", artwork);
    put(p, "trackType", trackType);
    put(p, "usingDefaultImages", String.valueOf(usingDefaultImages));
    put(p, "trackTypeOverride", trackTypeOverride);
    put(p, "unexpandedTitle", unexpandedTitle);
    put(p, "audioItemSource", audioItemSource);
  }

  void readAttributes(Properties p) {
    title = p.getProperty("title");
    description = p.getProperty("description");
    owner = p.getProperty("owner");
    author = p.getProperty("author");
    category = p.getProperty("category");
    version = p.getProperty("version");
    genre = p.getProperty("genre");
    imageUrl = p.getProperty("imageUrl");
    artwork = p.getProperty("artwork");
    trackType = p.getProperty("trackType");
    usingDefaultImages = Boolean.parseBoolean(p.getProperty("usingDefaultImages"));
    trackTypeOverride = p.getProperty("trackTypeOverride");
    unexpandedTitle = p.getProperty("unexpandedTitle");
    audioItemSource = p.getProperty("audioItemSource");
  }

  private static void put(Properties p, String key, String value) {
    if (value != null) {
      p.setProperty(key, value);
    }
  }

  /**
   * Loads a playlist from a file (PlaylistLoader()) or saves one to a file (PlaylistLoader(Playlist)).
   * A manager may set state to CANCELLED from another thread: a load then stops and keeps that
   * state. Content it cannot read ends FAILED without throwing.
   */
  public static class PlaylistLoader {

    public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

    public volatile LoadState state = LoadState.PENDING;
    // managers write CANCELLED straight into state, so a move out of it is one compareAndSet
    private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
        AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");
    /** When the file was saved, in milliseconds since the epoch. */
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Reads a saved playlist. Throws FileNotFoundException when the file is absent. */
    public void load(Context context, String filename) throws IOException {
      if (!begin()) {
        return;
      }
      Properties p = new Properties();
      try (InputStream in = context.openFileInput(filename)) {
        p.load(new InputStreamReader(in, "UTF-8"));
      } catch (IOException e) {
        end(LoadState.FAILED);
        throw e;
      } catch (IllegalArgumentException e) {
        end(LoadState.FAILED);
        return;
      }
      try {
        long savedAt = Long.parseLong(p.getProperty("timestamp"));
        int count = Integer.parseInt(p.getProperty("items"));
        if (p.getProperty("id") == null) {
          throw new IllegalArgumentException("no playlist id");
        }
        Playlist loaded = new Playlist(p.getProperty("id"), p.getProperty("name"));
        loaded.readAttributes(p);
        for (int i = 0; i < count; i++) {
          if (isCancelled()) {
            return;
          }
          String key = "item." + i + ".";
          loaded.items.add(new AudioItem(p.getProperty(key + "title"),
                                         p.getProperty(key + "description"),
                                         p.getProperty(key + "url"),
                                         p.getProperty(key + "type")));
        }
        timestamp = savedAt;
        playlist = loaded;
        end(LoadState.FINISHED);
      } catch (IllegalArgumentException e) {
        end(LoadState.FAILED);
      }
    }

    /** The playlist read by load, or null when none was read. */
    public Playlist getPlaylist(Context context) {
      return playlist;
    }

    /** Writes the playlist given to the constructor, recording the time of saving. */
    public void save(Context context, String filename) throws IOException {
      state = LoadState.RUNNING;
      long now = System.currentTimeMillis();
      Properties p = new Properties();
      p.setProperty("timestamp", String.valueOf(now));
      playlist.writeAttributes(p);
      p.setProperty("items", String.valueOf(playlist.items.size()));
      for (int i = 0; i < playlist.items.size(); i++) {
        AudioItem item = playlist.items.get(i);
        String key = "item." + i + ".";
        put(p, key + "title", item.title);
        put(p, key + "description", item.description);
        put(p, key + "url", item.url);
        put(p, key + "type", item.type);
      }
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        p.store(new OutputStreamWriter(out, "UTF-8"), null);
      } catch (IOException e) {
        end(LoadState.FAILED);
        throw e;
      }
      timestamp = now;
      end(LoadState.FINISHED);
    }

    private boolean begin() {
      return moveTo(LoadState.RUNNING);
    }

    private void end(LoadState s) {
      moveTo(s);
    }

    /** Sets state to s unless it is CANCELLED, which it keeps; false when cancelled. */
    private boolean moveTo(LoadState s) {
      for (LoadState now = state; now != LoadState.CANCELLED; now = state) {
        if (STATE.compareAndSet(this, now, s)) {
          return true;
        }
      }
      return false;
    }

    public boolean isPending() {
      return state == LoadState.PENDING;
    }

    public boolean isRunning() {
      return state == LoadState.RUNNING;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    public boolean isFailed() {
      return state == LoadState.FAILED;
    }
  }

  /**
   * Builds a full playlist from a screen's track arrays: new PlaylistExpander(id, name), its
   * attribute fields set, then addTracks(...).build(). cancel() from another thread stops it.
   */
  public static class PlaylistExpander extends Playlist {

    private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

    public PlaylistExpander(String id, String name) {
      super(id, name);
    }

    /** Adds one track per file: files[i] is its URL, then its title, description and type. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                      String[] trackTypes) {
      synchronized (this) {
        if (isCancelled()) {
          return this;
        }
        state = PlaylistLoader.LoadState.RUNNING;
      }
      for (int i = 0; (i < files.length) && !isCancelled(); i++) {
        items.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
      }
      return this;
    }

    /** The expanded playlist, or null when cancelled. */
    public synchronized Playlist build() {
      if (isCancelled()) {
        return null;
      }
      Playlist playlist = new Playlist(id, name);
      Properties p = new Properties();
      writeAttributes(p);
      playlist.readAttributes(p);
      playlist.items.addAll(items);
      state = PlaylistLoader.LoadState.FINISHED;
      return playlist;
    }

    public synchronized void cancel() {
      state = PlaylistLoader.LoadState.CANCELLED;
    }

    public boolean isPending() {
      return state == PlaylistLoader.LoadState.PENDING;
    }

    public boolean isRunning() {
      return state == PlaylistLoader.LoadState.RUNNING;
    }

    public boolean isCancelled() {
      return state == PlaylistLoader.LoadState.CANCELLED;
    }
  }
}
