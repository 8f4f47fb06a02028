package com.lanviro.passengertopmusicfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * What the six audio screens share: the header and track list, the playlist asked of the screen's
 * manager, and the track info shown in dialog 2 (dialog 3 shows progress while a track is read).
 * Each screen names its manager's static members, its track info fields and its inner classes.
 */
abstract class AudioScreenActivity extends Activity {

    private static final String EXTRA_PREFIX = "com.lanviro.passengertopmusicfree.PlaylistManager.extra.";

    private final String managerPrefix;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;
    private final int[] trackInfoLabels;

    private final PlaylistReceiver receiver = new PlaylistReceiver();
    private DetachingRecyclerView list;

    /** The track info request running, if any. */
    TrackLoader trackLoader;

    AudioScreenActivity(String managerPrefix, int filesResId, int titlesResId, int descriptionsResId,
                        int trackTypesResId, int... trackInfoLabels) {
        this.managerPrefix = managerPrefix;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
        this.trackInfoLabels = trackInfoLabels;
    }

    /** The manager's current playlist, or null. */
    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The manager's intent that loads the given saved file. */
    abstract Intent loadIntent(String filename);

    /** Clears the error field, shows dialog 3 and starts reading the item's tags. */
    abstract void requestTrackInfo(AudioItem item);

    /** The track info fields, in the order of the labels. */
    abstract String[] trackInfoValues();

    abstract void setTrackInfoValues(String[] values);

    abstract boolean isTrackInfoShown();

    abstract void setTrackInfoShown(boolean shown);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_screen);
        Glide.with(this).load(R.drawable.header_placeholder).into((AspectRatioImageView) findViewById(R.id.header));
        list = findViewById(R.id.tracks);
        list.setLayoutManager(new LinearLayoutManager(this));

        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        String[] values = new String[trackInfoLabels.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = prefs.getString(getResources().getResourceEntryName(trackInfoLabels[i]), "");
        }
        setTrackInfoValues(values);
        setTrackInfoShown(prefs.getBoolean("shown", false));
        // After a configuration change Android restores dialog 2 itself.
        if (isTrackInfoShown() && savedInstanceState == null) {
            showDialog(2);
        }

        Playlist playlist = currentPlaylist();
        if (playlist != null) {
            showPlaylist(playlist);
        } else {
            startService(loadIntent(playlistFile()));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android restores dialog 3 too, but the read it waited for ended with the old activity.
        if (trackLoader == null) {
            removeDialog(3);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveTrackInfoState();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        cancelTrackInfoRequest();
        super.onDestroy();
    }

    private String playlistId() {
        return getClass().getSimpleName();
    }

    private String playlistFile() {
        return playlistId() + ".playlist";
    }

    void showPlaylist(Playlist playlist) {
        list.setAdapter(new TrackAdapter(this, playlist.items));
    }

    /** No saved playlist: the manager expands the screen's arrays and saves them to the file. */
    void expandPlaylist() {
        setCurrentPlaylist(new Playlist(playlistId(), playlistId()));
        // The load intent already names the manager and the file; only the action and extras change.
        Intent intent = loadIntent(playlistFile());
        intent.setAction(managerPrefix + "action.EXPAND");
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesResId);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesResId);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Called on the loader's thread with the screen's error field: an error posts the failure,
     * a track without tags the plain info, else the tags go to the result callback.
     */
    void deliverTrack(String error, TrackResult result, Runnable failure, Runnable withoutInfo,
                      ResultCallback withInfo) {
        if (error != null) {
            runOnUiThread(failure);
        } else if (result.trackInfo == null) {
            runOnUiThread(withoutInfo);
        } else {
            final TrackInfo info = result.trackInfo;
            runOnUiThread(() -> withInfo.onResult(info));
        }
    }

    void cancelTrackInfoRequest() {
        if (trackLoader != null) {
            trackLoader.cancel();
            trackLoader = null;
        }
    }

    void saveTrackInfoState() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        String[] values = trackInfoValues();
        for (int i = 0; i < values.length; i++) {
            editor.putString(getResources().getResourceEntryName(trackInfoLabels[i]), values[i]);
        }
        editor.putBoolean("shown", isTrackInfoShown()).apply();
    }

    void refreshViews() {
        if (list.getAdapter() != null) {
            list.getAdapter().notifyDataSetChanged();
        }
    }

    private void closeTrackInfo() {
        setTrackInfoShown(false);
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.track_info_loading));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(dialog -> cancelTrackInfoRequest());
            return progress;
        }
        if (id == 2) {
            StringBuilder text = new StringBuilder();
            String[] values = trackInfoValues();
            for (int i = 0; i < values.length; i++) {
                text.append(getString(trackInfoLabels[i])).append(": ")
                        .append(values[i] != null ? values[i] : "").append('\n');
            }
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(text.toString().trim())
                    .setPositiveButton(R.string.track_info_close, (dialog, which) -> closeTrackInfo())
                    .setOnCancelListener(dialog -> closeTrackInfo())
                    .create();
        }
        return super.onCreateDialog(id);
    }

    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (currentPlaylist() != null) {
                showPlaylist(currentPlaylist());
            }
        }
    }

    /** Lists the tracks' titles; a tap on one asks for its track info. */
    static final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final AudioScreenActivity screen;
        private final List<AudioItem> items;

        TrackAdapter(AudioScreenActivity screen, List<AudioItem> items) {
            this.screen = screen;
            this.items = items;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(screen, LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.item = items.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AudioScreenActivity screen;
        AudioItem item;

        TrackHolder(AudioScreenActivity screen, View view) {
            super(view);
            this.screen = screen;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            screen.requestTrackInfo(item);
        }
    }
}
