package com.lanviro.passengertopmusicfree;

import java.util.HashMap;
import java.util.Map;

/**
 * Told by the playlist managers of each fresh load and each expansion. It keeps the playlist last
 * loaded for each id and drops it once that playlist has been expanded.
 */
public class AudioService {

  private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

  static synchronized void onPlaylistLoaded(Playlist playlist) {
    loadedPlaylists.put(playlist.id, playlist);
  }

  static synchronized void onPlaylistExpanded(Playlist playlist) {
    loadedPlaylists.remove(playlist.id);
  }
}
