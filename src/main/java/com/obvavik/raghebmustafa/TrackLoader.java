package com.obvavik.raghebmustafa;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Resolves an item's location on a worker thread and answers its listener on the main thread:
 * the uri to play, or why the track cannot be played (-1 the local file or asset is missing, -2
 * the item has no location, -3 a remote track and no network). The item's uri is its location
 * until the player sets it to the uri found here.
 */
class TrackLoader extends AsyncTask<AudioItem, Void, TrackResult> {

	interface TrackLoadListener {
		void onTrackResult(TrackResult result);

		void onTrackLoadError(String error, int errorCode);
	}

	private final Context context;
	private final TrackLoadListener listener;
	private final Runnable done;
	private String error;
	private int errorCode;

	/**
	 * done runs on the main thread after the listener is answered, so the caller can show what
	 * the listener stored.
	 */
	TrackLoader(Context context, TrackLoadListener listener, Runnable done) {
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.done = done;
	}

	/**
	 * The file path of a local file uri, with or without the file scheme.
	 */
	static String localPath(String uri) {
		return uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
	}

	/**
	 * The asset name of a file:///android_asset/ uri.
	 */
	static String assetName(String uri) {
		return uri.substring("file:///android_asset/".length());
	}

	@Override
	protected TrackResult doInBackground(AudioItem... items) {
		AudioItem item = items[0];
		if (TextUtils.isEmpty(item.location)) {
			return fail(context.getString(R.string.error_no_location), -2);
		}
		if (item.isRemote() && !NetworkUtils.isConnected()) {
			return fail(context.getString(R.string.error_no_network), -3);
		}
		if ((item.isLocalFile() && !new File(localPath(item.location)).exists())
				|| (item.isAsset() && !assetExists(assetName(item.location)))) {
			return fail(context.getString(R.string.error_track_not_found, item.location), -1);
		}
		return new TrackResult(item.location);
	}

	private TrackResult fail(String error, int errorCode) {
		this.error = error;
		this.errorCode = errorCode;
		return null;
	}

	private boolean assetExists(String name) {
		try {
			context.getAssets().open(name).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		if (result != null) {
			listener.onTrackResult(result);
		} else {
			listener.onTrackLoadError(error, errorCode);
		}
		done.run();
	}
}
