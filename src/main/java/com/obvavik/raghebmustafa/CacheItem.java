package com.obvavik.raghebmustafa;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of an audio cache map: its status, the saved play position in milliseconds
 * (progress), whether a downloaded copy is kept (pinned) and where that copy is.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum CacheStatus {
		NONE(0),
		READY(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int labelId;

		CacheStatus(int labelId) {
			this.labelId = labelId;
		}

		public String getLabel(Context context) {
			return labelId == 0 ? "" : context.getString(labelId);
		}
	}

	CacheStatus status = CacheStatus.NONE;
	int progress;
	boolean pinned;
	String filePath = "";
	String tempPath = "";

	static CacheItem empty() {
		return new CacheItem();
	}
}
