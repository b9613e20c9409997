/*
 * Downloads a URL to a local file in a background service and reports each stage through local
 * broadcasts. onHandleIntent reads the request extras and calls downloadFile, which holds a Wi-Fi
 * lock around FileDownloadHelper.download and sends DOWNLOADING. The inner listener turns the
 * helper's callbacks into PROGRESS broadcasts. Cancel requests are handled in onStartCommand on
 * the main thread, which sets volatile flags that the worker thread reads. After the download,
 * onHandleIntent sends CANCELLED or DOWNLOADED, or nothing further after an ERROR.
 */
package com.misadex;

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

public class FileDownloader extends IntentService
{
	/**
	 * Set on the main thread by onStartCommand and onDestroy, and read on the worker thread;
	 * fromUri and timestamp are shared the other way round, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;

	DownloadProgressListener progressListener;

	LocalBroadcastManager localBroadcastManager;

	public FileDownloader ()
	{
		super("FileDownloader");
	}

	private File downloadFile (String from, String to, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwriteExisting,
			final Intent intent)
	{
		if (from == null || to == null)
			return null;

		File toFile = new File(to);

		if (toFile.isDirectory()) {
			// Derive the file name from the source URL.
			final String filename = URLUtil.guessFileName(from, null,
					null);

			// This throw happens outside the try block, so the IOException handler never sees it
			// and no ERROR broadcast is sent.
			if (filename == null)
				throw new IllegalArgumentException(
						getString(R.string.unable_to_determine_filename));

			toFile = new File(toFile, filename);
		}

		// An existing file is returned untouched with no DOWNLOADING broadcast, so onHandleIntent
		// reports it as DOWNLOADED straight away.
		if (!overwriteExisting && toFile.exists()) {
			return toFile;
		}

		final WifiManager wifi = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		final WifiManager.WifiLock wifiLock = wifi.createWifiLock(
				WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (wifiLock != null) {
				// Not reference-counted, so the single release in the finally block frees the
				// lock.
				wifiLock.setReferenceCounted(false);

				try {
					// A failed acquire is only logged, and the download goes on without the lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String toPath = toFile.getAbsolutePath();

			// Send downloading broadcast.
			final Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.misadex.FileDownloader.broadcast.DOWNLOADING");
			broadcastIntent
					.addCategory("android.intent.category.DEFAULT");

			if (intent != null) {
				// Caller extras go in first so that the FROM_URI and TO_PATH values put next
				// override any same-named keys the caller sent.
				broadcastIntent.putExtras(intent.getExtras());
			}

			broadcastIntent.putExtra(
					"com.misadex.extra.FROM_URI",
					from);
			broadcastIntent.putExtra(
					"com.misadex.extra.TO_PATH",
					toPath);

			localBroadcastManager.sendBroadcast(broadcastIntent);

			// Kept in a field so onStartCommand and onDestroy can flag this listener from the main
			// thread while the helper runs.
			progressListener = new DownloadProgressListener(from, new Intent(
					intent));

			FileDownloadHelper.download(from, toFile, acceptHeader,
					unacceptableMimeTypes, progressListener);

			return toFile;
		} catch (IOException e) {
			e.printStackTrace();

			// After an ERROR broadcast the null result means onHandleIntent sends no DOWNLOADED,
			// only CANCELLED if a cancel came in meanwhile.
			sendErrorBroadcast(from, e.getMessage(), intent);

			return null;
		} finally {
			// The isHeld check skips release when the acquire failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void sendCancelledBroadcast (final String from, final Intent intent)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.misadex.FileDownloader.broadcast.CANCELLED");
		broadcastIntent
				.addCategory("android.intent.category.DEFAULT");

		if (intent != null) {
			broadcastIntent.putExtras(intent);
		}

		broadcastIntent.putExtra(
				"com.misadex.extra.FROM_URI", from);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast (final String from,
			final String errorMessage, final Intent intent)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.misadex.FileDownloader.broadcast.ERROR");
		broadcastIntent
				.addCategory("android.intent.category.DEFAULT");

		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}

		broadcastIntent.putExtra(
				"com.misadex.extra.FROM_URI", from);
		broadcastIntent
				.putExtra(
						"com.misadex.extra.ERROR_MESSAGE",
						errorMessage);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy ()
	{
		// Stopping the service marks the download cancelled, so the listener returns true at its
		// next progress callback and onHandleIntent reports CANCELLED.
		cancelled = true;

		if (progressListener != null)
			progressListener.cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (final Intent intent)
	{
		// A cancel is done in onStartCommand; it is not a download.
		if ("com.misadex.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;

		// Stored in fields, not locals, so onStartCommand can match a cancel request against the
		// download in progress.
		fromUri = intent
				.getStringExtra("com.misadex.extra.FROM_URI");
		// A value of 0 means no timestamp and turns off the age check on cancel requests.
		timestamp = intent.getLongExtra(
				"com.misadex.extra.TIMESTAMP", 0);
		final String toPath = intent
				.getStringExtra("com.misadex.extra.TO_PATH");
		final String acceptHeader = intent
				.getStringExtra("com.misadex.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.misadex.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwriteExisting = intent.getBooleanExtra(
				"com.misadex.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters),
					intent);
			return;
		}

		final File toFile = downloadFile(fromUri, toPath, acceptHeader,
				unacceptableMimeTypes, overwriteExisting, intent);

		// Checked before toFile, so a finished file is still reported as CANCELLED if a cancel
		// arrived during the download.
		if (cancelled) {
			sendCancelledBroadcast(fromUri, intent);
			return;
		}

		if (toFile != null)
		{
			final String fromUriLocal = fromUri;
			final String toPathLocal = toFile.getAbsolutePath();

			// Send downloaded broadcast.
			final Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.misadex.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent
					.addCategory("android.intent.category.DEFAULT");

			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}

			broadcastIntent.putExtra(
					"com.misadex.extra.FROM_URI",
					fromUriLocal);
			broadcastIntent.putExtra(
					"com.misadex.extra.TO_PATH",
					toPathLocal);

			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();

			if (action != null
					&& action
							.equals("com.misadex.FileDownloader.action.CANCEL")) {
				final String fromUriLocal = intent
						.getStringExtra("com.misadex.extra.FROM_URI");
				final long cancelTimestamp = intent.getLongExtra(
						"com.misadex.extra.TIMESTAMP", 0);

				// A cancel request older than the current download is ignored.
				final boolean timestampOk = !(cancelTimestamp != 0
						&& timestamp != 0 && cancelTimestamp < timestamp);

				// A cancel with no FROM_URI stops whatever is running; otherwise it must name the
				// current URL and pass the age check. Example: with a current timestamp of 200, a
				// cancel stamped 150 is ignored, while one stamped 0 or 250 is accepted.
				if (fromUriLocal == null ||
						(fromUriLocal.length() > 0 && fromUriLocal.equals(fromUri) && timestampOk)) {
					cancelled = true;

					if (progressListener != null)
						progressListener.cancelled = true;

					sendCancelledBroadcast(fromUri, intent);

					// Stopping the IntentService also drops any requests still queued behind this
					// one.
					stopSelf();
				}
			}
		}

		// The CANCEL intent is still passed on and queued, which is why onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class DownloadProgressListener implements
			FileDownloadHelper.ProgressCallback
	{
		volatile boolean cancelled;
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;

		DownloadProgressListener (final String fromUriLocal, final Intent intent)
		{
			fromUri = fromUriLocal;
			originalIntent = intent;
		}

		@Override
		public final int getProgressThreshold ()
		{
			// The progress step is 5% of the total but at least 2 MiB. A 100,000,000-byte file
			// gives 5,000,000, a 10,000,000-byte file gives 2,097,152, and an unknown total of 0
			// also gives 2,097,152.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress (final long downloadedCount)
		{
			if (!cancelled) {
				FileDownloader.this.sendProgressBroadcast(fromUri,
						downloadedCount, totalBytes, originalIntent);
			}

			// Returning the flag lets FileDownloadHelper learn of a cancel at each progress
			// report.
			return cancelled;
		}

		@Override
		public final void setTotalBytes (final long total)
		{
			totalBytes = total;
		}
	}

	private void sendProgressBroadcast (final String from,
			final long progressCountBytes, final long totalCountBytes,
			final Intent intent)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.misadex.FileDownloader.broadcast.PROGRESS");
		broadcastIntent
				.addCategory("android.intent.category.DEFAULT");

		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}

		broadcastIntent.putExtra(
				"com.misadex.extra.FROM_URI", from);
		broadcastIntent
				.putExtra(
						"com.misadex.extra.PROGRESS_BYTES",
						progressCountBytes);
		broadcastIntent.putExtra(
				"com.misadex.extra.TOTAL_BYTES",
				totalCountBytes);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
