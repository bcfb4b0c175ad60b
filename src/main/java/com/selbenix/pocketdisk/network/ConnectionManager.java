package com.selbenix.pocketdisk.network;

import java.util.ArrayList;

/**
 * Runs pushed connections on worker threads, at most MAX_CONNECTIONS at a time; the next queued
 * one starts when a running one calls didComplete.
 */
public class ConnectionManager {
	public static final int MAX_CONNECTIONS = 5;

	private static ConnectionManager instance;

	private ArrayList<Runnable> active = new ArrayList<Runnable>();
	private ArrayList<Runnable> queue = new ArrayList<Runnable>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public synchronized void push(Runnable runnable) {
		queue.add(runnable);
		if (active.size() < MAX_CONNECTIONS) {
			startNext();
		}
	}

	private void startNext() {
		if (!queue.isEmpty()) {
			Runnable next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}

	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}
}
