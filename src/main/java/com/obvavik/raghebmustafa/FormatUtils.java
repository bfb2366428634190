package com.obvavik.raghebmustafa;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Times as "m:ss" or "h:mm:ss", and byte counts as short sizes such as "1.2 MB".
 */
final class FormatUtils {

	private FormatUtils() {
	}

	static String formatSeconds(int seconds) {
		int hours = seconds / 3600, minutes = seconds / 60 % 60;
		return hours > 0
				? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format("%d:%02d", minutes, seconds % 60);
	}

	static String formatMillis(int millis) {
		return formatSeconds(millis / 1000);
	}

	/**
	 * The format takes the bytes read and the total, in that order.
	 */
	static String formatProgress(Context context, long bytesRead, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytesRead),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	static String formatBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	static int toKilobytes(long bytes) {
		return (int) (bytes / 1024);
	}
}
