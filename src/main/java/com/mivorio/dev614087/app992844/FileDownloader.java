/*
 * Runs file downloads one request at a time on an IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the source URL, target path and options
 * from the intent extras. downloadFile then resolves the output file, holds a Wi-Fi lock and hands
 * the transfer to Downloader with a DownloadListener that broadcasts progress. Cancel intents are
 * handled in onStartCommand on the main thread, which sets the volatile cancelled flags that the
 * worker and listener read. Every broadcast copies the request's extras before adding its own, so
 * receivers can match it to the request.
 */
package com.mivorio.dev614087.app992844;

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
    public static final String ACTION_CANCEL = "com.mivorio.dev614087.app992844.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev614087.app992844.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev614087.app992844.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev614087.app992844.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev614087.app992844.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev614087.app992844.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614087.app992844.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app992844.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app992844.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev614087.app992844.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev614087.app992844.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app992844.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app992844.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app992844.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app992844.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download; onStartCommand and onDestroy reach the running transfer through
	 * it to flag cancellation.
	 */
	DownloadListener listener;
    /**
     * Written on the main thread by cancel handling and onDestroy, read on the worker after the
     * download returns; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * URL and timestamp of the request being handled, recorded on the worker so onStartCommand can
     * tell whether a cancel refers to it.
     */
    private volatile String downloadUrl;
    private volatile long downloadTimestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the file written, or the existing file when overwrite is off and the file already
	 * exists. Returns null when an argument is missing, or on an IOException, which is broadcast
	 * as an error first. A target path naming a directory gets a file name guessed from the URL;
	 * if no name can be guessed, IllegalArgumentException is thrown out of this method.
	 */
	private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
		File outputFile = null;
		if (url == null || toPath == null) {
			return outputFile;
		}

		outputFile = new File(toPath);

		if (outputFile.isDirectory()) {
			final String guessedFilename = URLUtil.guessFileName(url, null, null);
			if (guessedFilename != null) {
				outputFile = new File(outputFile, guessedFilename);
			}
			else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}

		if (!overwrite && outputFile.exists()) {
			return outputFile;
		}

		// The lock is not reference-counted, so the single release in finally frees it; finally
		// runs on return and on exceptions alike.
		final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
			.createWifiLock(
				WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader"
			);

        try {
	        if (wifiLock != null) {
		        wifiLock.setReferenceCounted(false);
		        try {
			        wifiLock.acquire();
		        }
		        catch (final UnsupportedOperationException e) {
			        e.printStackTrace();
		        }
	        }

			// Broadcast start of download.
			final String filepath = outputFile.getAbsolutePath();
			// Request extras go in first, so the FROM_URI and TO_PATH values added after them
			// replace any keys of the same name.
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_DOWNLOADING);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastIntent.putExtra(EXTRA_FROM_URI, url);
			broadcastIntent.putExtra(EXTRA_TO_PATH, filepath);
			broadcastManager.sendBroadcast(broadcastIntent);

			// The listener keeps its own copy of the original intent.
	        listener = new DownloadListener(url, new Intent(intent));
			// The file is returned even if the listener was cancelled midway; onHandleIntent
			// checks the cancelled flag to tell the two cases apart.
			Downloader.download(url, outputFile, acceptHeader, unacceptableMimeTypes, listener);
			return outputFile;
		}
		catch (final IOException e) {
			e.printStackTrace();
			broadcastError(url, e.getMessage(), intent);
		}
		finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;
	}

	private void broadcastCancelled(final String url, final Intent originalIntent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			// A cancel may come with no extras at all.
			broadcastIntent.putExtras(originalIntent);
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, url);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The message is added after the copied request extras, so it replaces any ERROR_MESSAGE the
	 * request carried.
	 */
	private void broadcastError(final String url, final String error, final Intent originalIntent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, url);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags are set before super.onDestroy, so a transfer still running on the worker sees the
		// cancellation through the listener.
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel is acted on in onStartCommand; it is no download request.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
		// A missing timestamp reads as 0, which turns off the stale-cancel check in
		// onStartCommand.
		downloadTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing target is replaced unless the request says
		// otherwise.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (downloadUrl == null || toPath == null) {
			broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		final File downloadedFile = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		if (cancelled) {
			broadcastCancelled(downloadUrl, intent);
			return;
		}

		if (downloadedFile != null) {
			broadcastDownloaded(downloadUrl, downloadedFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)) {
					String url = intent.getStringExtra(EXTRA_FROM_URI);
					final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
					boolean timestampOk = true;
					if (timestamp != 0 && downloadTimestamp != 0) {
						if (timestamp < downloadTimestamp) {
							timestampOk = false;
						}
					}
					if ((url == null || (url.length() > 0 && url.equals(downloadUrl))) && timestampOk) {
						cancelled = true;
						if (listener != null) {
							listener.cancelled = true;
						}
						broadcastCancelled(downloadUrl, intent);
						stopSelf();
					}
				}
			}
		}

		// Every intent, cancels included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastDownloaded(final String url, final String filepath, final Intent originalIntent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, url);
		broadcastIntent.putExtra(EXTRA_TO_PATH, filepath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Built per download with the URL and a copy of the request intent, so its progress broadcasts
	 * carry the same extras as the other broadcasts.
	 */
	final class DownloadListener implements Downloader.Listener
	{
		// Set on the main thread, read by the worker.
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;

		DownloadListener(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * Before setTotalBytes is called totalBytes is 0, which yields the 2,097,152-byte floor.
		 */
		@Override
		public final int getBufferSize() {
			// Buffer size is 5% of the total size, at least 2 MB and at most 8 MB.
			int twentiethOfTotal = (int)(this.totalBytes * 0.05);
			// For example, 100 MB gives 5 MB, 10 MB gives the 2,097,152-byte floor and 500 MB the
			// 8,388,608-byte ceiling.
			return Math.min(Math.max(twentiethOfTotal, 0x200000), 0x800000);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once the listener is cancelled, no further progress broadcasts go out, and returning
			// the flag passes the cancellation to Downloader.
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * EXTRA_TOTAL_BYTES carries the value setTotalBytes last stored, or 0 if it was never called.
	 */
	private void broadcastProgress(final String url, final long progressBytes, final long totalBytes, final Intent originalIntent) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, url);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
