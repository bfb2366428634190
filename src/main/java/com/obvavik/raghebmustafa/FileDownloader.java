package com.obvavik.raghebmustafa;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH through TO_PATH + ".tmp", one file at a time.
 * Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with all the extras it
 * was started with. CANCEL stops the downloads of FROM_URI started at or before its TIMESTAMP,
 * whether running or still queued.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.obvavik.raghebmustafa.extra.";

	/**
	 * The latest cancel time by uri; written on the main thread, read by the download thread.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is noted here, on the main thread, so it reaches a download that is running; it
	 * still passes through the queue so that the service stops as usual when the queue is empty.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("com.obvavik.raghebmustafa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.obvavik.raghebmustafa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(toPath), temp = new File(toPath + ".tmp");
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			answer(intent, "DOWNLOADED");
			return;
		}
		if (isCancelled(intent)) {
			answer(intent, "CANCELLED");
			return;
		}
		answer(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				error(intent, getString(R.string.error_http_status, code, connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null &&
				unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				error(intent, getString(R.string.error_unacceptable_type, type));
				return;
			}
			long total = Math.max(connection.getContentLength(), 0), bytes = 0, shown = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					if (isCancelled(intent)) {
						break;
					}
					out.write(buffer, 0, n);
					bytes += n;
					// At most four progress broadcasts a second.
					if (SystemClock.elapsedRealtime() - shown >= 250) {
						shown = SystemClock.elapsedRealtime();
						progress(intent, bytes, total);
					}
				}
			}
			if (isCancelled(intent)) {
				temp.delete();
				answer(intent, "CANCELLED");
				return;
			}
			if (!temp.renameTo(file)) {
				throw new IOException("Unable to rename " + temp);
			}
			progress(intent, bytes, total);
			answer(intent, "DOWNLOADED");
		} catch (IOException e) {
			e.printStackTrace();
			temp.delete();
			error(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
		return cancelTime != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
	}

	private void progress(Intent started, long bytes, long total) {
		send(new Intent("com.obvavik.raghebmustafa.FileDownloader.broadcast.PROGRESS").putExtras(started)
			.putExtra(EXTRA + "PROGRESS_BYTES", bytes)
			.putExtra(EXTRA + "TOTAL_BYTES", total));
	}

	private void error(Intent started, String message) {
		send(new Intent("com.obvavik.raghebmustafa.FileDownloader.broadcast.ERROR").putExtras(started)
			.putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void answer(Intent started, String result) {
		send(new Intent("com.obvavik.raghebmustafa.FileDownloader.broadcast." + result).putExtras(started));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
