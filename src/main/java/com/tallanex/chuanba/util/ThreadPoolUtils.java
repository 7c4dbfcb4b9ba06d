/*
 * Callers pass tasks to execute, which runs them on one static pool of five threads; tasks beyond
 * five wait in the pool's queue.
 */
package com.tallanex.chuanba.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for background work.
 */
public class ThreadPoolUtils {

	private static ExecutorService executor = Executors.newFixedThreadPool(5);

	private ThreadPoolUtils() {

	}

	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}
}
