/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage to
 * in-process receivers through LocalBroadcastManager. onHandleIntent reads the source, target and
 * options from intent extras. downloadFile then resolves the target, holds a Wi-Fi lock and passes
 * the transfer to UrlFetcher with a ProgressNotifier. The result is broadcast as downloading,
 * progress, downloaded, cancelled or error, each copying the original intent's extras. A cancel
 * intent is caught in onStartCommand on the main thread, so it can set the shared volatile
 * cancelled flags while a download is still running.
 */
package com.lanviro.passengertopmusicfree;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

  public FileDownloader() {
    // The name given to IntentService labels its worker thread.
    super("FileDownloader");
  }

  LocalBroadcastManager broadcastManager;
  /**
   * Source and timestamp of the current download are written on the worker thread and compared on
   * the main thread in onStartCommand, hence volatile.
   */
  private volatile String fromUri;
  private volatile long timestamp;
  private volatile boolean cancelled;
  /**
   * Replaced for each download in downloadFile, and reached from onDestroy and onStartCommand so a
   * cancel can stop the fetch at its next progress callback.
   */
  ProgressNotifier progressListener;

//
// On Create
//

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method uses this manager, so it must be set before the first intent is
    // handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

//
// On Destroy
//

  @Override
  public void onDestroy() {
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

//
// Handle Intent (Background Thread)
//

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel request is handled in onStartCommand; it is not a download.
    if (ACTION_CANCEL.equals(intent.getAction())) return;
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    // A missing timestamp reads as 0, which makes onStartCommand skip the timestamp comparison.
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // Without the extra, an existing file is downloaded again.
    final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    if (fromUri != null && toPath != null) {
      final File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
      // The cancelled flag is checked before the result, so a cancelled download is reported as
      // cancelled even when a file came back.
      if (cancelled) {
        broadcastCancelled(fromUri, intent);
      } else if (outputFile != null) {
        broadcastDownloaded(fromUri, outputFile.getAbsolutePath(), intent);
      }
    } else {
      // Sent when the source or target extra is missing; the source in this broadcast may be null.
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }
  }

//
// On Start Command
//

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null) {
        if (action.equals(ACTION_CANCEL)) {
          final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
          final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
          // A cancel older than the current download is ignored unless either timestamp is 0. With
          // a current timestamp of 1000, a cancel stamped 900 is rejected and one stamped 1000 is
          // accepted.
          final boolean timestampAccepted = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;
          // A cancel without a source matches whatever is running; an empty source never matches.
          if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampAccepted)) {
            cancelled = true;
            if (progressListener != null) {
              progressListener.cancelled = true;
            }
            broadcastCancelled(this.fromUri, intent);
            stopSelf();
          }
        }
      }
    }
    // Cancel intents are still queued here, and onHandleIntent drops them on arrival.
    return super.onStartCommand(intent, flags, startId);
  }

//
// Download
//

  private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
    if (from == null || to == null) return null;
    File toFile = new File(to);
    if (toFile.isDirectory()) {
      // When the target is a directory, a file name is guessed from the source URL and the file
      // is placed inside that directory.
      final String filename = URLUtil.guessFileName(from, null, null);
      if (filename == null) {
        // This exception is not an IOException, so it is not caught below and leaves
        // onHandleIntent.
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      toFile = new File(toFile, filename);
    }
    if (!overwrite && toFile.exists()) {
      // The existing file is returned without any fetch or downloading broadcast, so
      // onHandleIntent reports it as downloaded.
      return toFile;
    }
    final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    try {
      if (wifiLock != null) {
        // Without reference counting, the single release in finally frees the lock however it was
        // acquired.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException uoe) {
          // If acquiring fails, the error is only printed and the download goes on without the
          // lock.
          uoe.printStackTrace();
        }
      }
      final String absoluteToPath = toFile.getAbsolutePath();
      // Receivers get the resolved absolute path, which differs from the requested path when that
      // was a directory.
      broadcastDownloading(from, absoluteToPath, originalIntent);
      progressListener = new ProgressNotifier(from, new Intent(originalIntent));
      // An IOException from the fetch becomes an error broadcast and a null result, so
      // onHandleIntent sends no downloaded broadcast.
      UrlFetcher.fetch(from, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      broadcastError(from, ioe.getMessage(), originalIntent);
      return null;
    } finally {
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }
    return toFile;
  }

//
// Broadcasts
//

  private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The original extras are copied first, so the source and resolved path put afterwards
    // override the requested values.
    if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloaded(String fromUri, String outputFilePath, Intent originalIntent) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, outputFilePath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) intent.putExtras(originalIntent);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastCancelled(String fromUri, Intent originalIntent) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) intent.putExtras(originalIntent);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(intent);
  }

//
// Inner Classes
//

  private final class ProgressNotifier implements UrlFetcher.FetchListener {

    /**
     * Relays UrlFetcher progress as broadcasts and reports cancellation back through the return
     * value of onProgress.
     */
    ProgressNotifier(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    private String fromUri;
    private long totalBytes;
    private Intent originalIntent;
    /**
     * Set on the main thread by a cancel or onDestroy while the worker thread reads it, hence
     * volatile.
     */
    volatile boolean cancelled;

    @Override
    public final int getUpdateThreshold() {
      // Progress is reported every 5% of the total or every 2 MiB, whichever is larger. For 100
      // MiB that is 5,242,880 bytes; for 10 MiB, 5% is 524,288 bytes, so 2,097,152 is used. While
      // the total is still 0, 2 MiB applies.
      return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
    }

    @Override
    public final boolean onProgress(long progressBytes) {
      if (!cancelled) {
        broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
      }
      // Returns true once cancelled, and no progress broadcast is sent in that case.
      return cancelled;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      // Stays 0 until the fetcher calls this method, so early progress broadcasts may carry a
      // total of 0.
      this.totalBytes = totalBytes;
    }
  }

  private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PROGRESS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
    intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    broadcastManager.sendBroadcast(intent);
  }

//
// Constants
//

  static final String EXTRA_FROM_URI = "com.lanviro.passengertopmusicfree.extra.FROM_URI";
  static final String EXTRA_TO_PATH = "com.lanviro.passengertopmusicfree.extra.TO_PATH";
  static final String EXTRA_ACCEPT_HEADER = "com.lanviro.passengertopmusicfree.extra.ACCEPT_HEADER";
  static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lanviro.passengertopmusicfree.extra.UNACCEPTABLE_MIME_TYPES";
  static final String EXTRA_OVERWRITE = "com.lanviro.passengertopmusicfree.extra.OVERWRITE";
  static final String EXTRA_PROGRESS_BYTES = "com.lanviro.passengertopmusicfree.extra.PROGRESS_BYTES";
  static final String EXTRA_TOTAL_BYTES = "com.lanviro.passengertopmusicfree.extra.TOTAL_BYTES";
  static final String EXTRA_ERROR_MESSAGE = "com.lanviro.passengertopmusicfree.extra.ERROR_MESSAGE";
  static final String EXTRA_TIMESTAMP = "com.lanviro.passengertopmusicfree.extra.TIMESTAMP";
  static final String BROADCAST_PROGRESS = "com.lanviro.passengertopmusicfree.FileDownloader.broadcast.PROGRESS";
  static final String BROADCAST_DOWNLOADING = "com.lanviro.passengertopmusicfree.FileDownloader.broadcast.DOWNLOADING";
  static final String BROADCAST_DOWNLOADED = "com.lanviro.passengertopmusicfree.FileDownloader.broadcast.DOWNLOADED";
  static final String BROADCAST_CANCELLED = "com.lanviro.passengertopmusicfree.FileDownloader.broadcast.CANCELLED";
  static final String BROADCAST_ERROR = "com.lanviro.passengertopmusicfree.FileDownloader.broadcast.ERROR";
  /**
   * Action that onStartCommand checks to cancel the running download instead of starting a new
   * one.
   */
  static final String ACTION_CANCEL = "com.lanviro.passengertopmusicfree.FileDownloader.action.CANCEL";
}
