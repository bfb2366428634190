package com.obvavik.raghebmustafa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers that differ on every call, for PendingIntent request codes.
 */
final class UniqueIds {

	private static final AtomicInteger last = new AtomicInteger();

	private UniqueIds() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
