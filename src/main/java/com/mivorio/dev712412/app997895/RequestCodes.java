package com.mivorio.dev712412.app997895;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Extras play no part when PendingIntents are matched, so each
 * one gets a code of its own.
 */
public final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger();

	public static int next(){
		return lastCode.incrementAndGet();
	}
}
