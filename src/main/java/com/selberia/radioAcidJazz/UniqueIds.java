package com.selberia.radioAcidJazz;

import java.util.concurrent.atomic.AtomicInteger;

/** Ids unique within the process, e.g. request codes of PendingIntents. */
public class UniqueIds {
	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
