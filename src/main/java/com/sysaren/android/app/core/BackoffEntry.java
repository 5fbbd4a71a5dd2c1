/*
 * Tracks one keyed operation's retry cycle and keeps two shared registries: activeEntries holds
 * entries in a retry cycle and waitingEntries holds entries due to run, each mapped to the time it
 * was first tracked. Callers make an entry pending with attempt, retry or advance, then mark it in
 * flight. After that they either call backOff on failure, which lengthens the delay, or call
 * release or cancel. A later attempt re-pends a backed-off entry once its delay has passed, or
 * marks it exhausted. earliestDelay scans both registries to tell a scheduler how long to wait,
 * and instance methods always take the static lock before the instance monitor.
 */
package com.sysaren.android.app.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

// States: 0 idle, 1 pending, 2 in flight, 3 backing off, 4 cancelled, 5 retries exhausted.
final class BackoffEntry {
	/**
	 * Keys are the entries themselves, compared by identity since the class defines no equals or
	 * hashCode. Values come from putIfAbsent, so tracking an entry again never refreshes its
	 * timestamp.
	 */
	private static final ConcurrentHashMap activeEntries = new ConcurrentHashMap();
	private static final ConcurrentHashMap waitingEntries = new ConcurrentHashMap();
	private static final ReentrantLock lock = new ReentrantLock();
	private final String key;
	private int maxRetries = 3;
	private long defaultTimeout = 2000L;
	private long timeout = 2000L;
	private float backoffFactor = 1.0F;
	private byte state = 0;
	private long lastAttempt = 0L;
	private long nextDelay = 2000L;
	private int retryCount = 0;
	private boolean deferred = false;
	private Object payload = null;

	private BackoffEntry(String key) {
		this.key = key;
	}

	private BackoffEntry(String key, int maxRetries, long delay, float backoffFactor) {
		this.key = key;
		this.maxRetries = maxRetries;
		this.nextDelay = delay;
		this.timeout = delay;
		this.defaultTimeout = delay;
		this.backoffFactor = backoffFactor;
	}

	/**
	 * Releases each active entry with its default timeout restored; entries held only in
	 * waitingEntries are left as they are.
	 */
	static void resetAll() {
		lock.lock();

		try {
			Iterator iterator = activeEntries.keySet().iterator();

			while(iterator.hasNext()) {
				BackoffEntry entry = (BackoffEntry)iterator.next();
				iterator.remove();
				entry.release(true);
			}

		} finally {
			lock.unlock();
		}
	}

	private static void trackActive(BackoffEntry entry) {
		lock.lock();

		try {
			activeEntries.putIfAbsent(entry, System.currentTimeMillis());
		} finally {
			lock.unlock();
		}

	}

	private static void trackWaiting(BackoffEntry entry) {
		lock.lock();

		try {
			waitingEntries.putIfAbsent(entry, System.currentTimeMillis());
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Does nothing while SttServiceCore.isDeviceIdle() is true. Otherwise any active entry tracked
	 * for 360000 ms or more is dropped and reset. Because trackActive keeps the first timestamp,
	 * that age counts from when the entry first became active, not from its latest attempt.
	 */
	static void expireStale() {
		if (!SttServiceCore.isDeviceIdle()) {
			lock.lock();

			try {
				long now = System.currentTimeMillis();
				Iterator iterator = activeEntries.entrySet().iterator();

				while(true) {
					while(iterator.hasNext()) {
						Map.Entry mapEntry = (Map.Entry)iterator.next();
						BackoffEntry entry = (BackoffEntry)mapEntry.getKey();
						// Entries with 99999 retries never expire.
						if (entry.getMaxRetries() == 99999) {
							continue;
						}

						long trackedSince = mapEntry.getValue() != null ? (Long)mapEntry.getValue() : 0L;
						if (!(now - trackedSince < 360000L)) {
							iterator.remove();
							entry.reset(true);
						}
					}

					return;
				}
			} finally {
				lock.unlock();
			}

		}
	}

	/**
	 * Returns the entry to idle with no retries counted. nextDelay restarts from timeout, which is
	 * first set back to defaultTimeout when restoreTimeout is true, undoing any raise from
	 * setTimeout.
	 */
	private synchronized void reset(boolean restoreTimeout) {
		if (restoreTimeout) {
			this.timeout = this.defaultTimeout;
		}

		this.state = 0;
		this.lastAttempt = 0L;
		this.retryCount = 0;
		this.nextDelay = this.timeout;
		this.payload = null;
	}

	/**
	 * Forgets every tracked entry without changing any entry's own state.
	 */
	static void clearAll() {
		lock.lock();

		try {
			activeEntries.clear();
			waitingEntries.clear();
		} finally {
			lock.unlock();
		}

	}

	static BackoffEntry create(String key) {
		return new BackoffEntry(key);
	}

	static BackoffEntry createWithPolicy(String key, int maxRetries, long delay, float backoffFactor) {
		return new BackoffEntry(key, maxRetries, delay, backoffFactor);
	}

	/**
	 * Starts from one day, the value getRemainingDelay gives for inactive entries, so with nothing
	 * tracked the result is 86400000.
	 */
	static long earliestDelay() {
		lock.lock();

		long earliest;
		try {
			earliest = 86400000L;

			long delay;
			for(Iterator iterator = activeEntries.keySet().iterator(); iterator.hasNext(); earliest = delay < earliest ? delay : earliest) {
				BackoffEntry entry = (BackoffEntry)iterator.next();
				delay = entry.getRemainingDelay();
			}

			Iterator waitingIterator = waitingEntries.keySet().iterator();

			while(waitingIterator.hasNext()) {
				BackoffEntry entry = (BackoffEntry)waitingIterator.next();
				long waitingDelay = entry.getRemainingDelay();
				if (waitingDelay < earliest) {
					earliest = waitingDelay;
				}
			}
		} finally {
			lock.unlock();
		}

		return earliest;
	}

	/**
	 * Each string has the form key:state:retryCount:remainingDelay.
	 */
	static HashSet snapshotKeys() {
		lock.lock();

		HashSet snapshot;
		try {
			snapshot = new HashSet();
			Iterator iterator = activeEntries.keySet().iterator();

			while(iterator.hasNext()) {
				BackoffEntry entry = (BackoffEntry)iterator.next();
				snapshot.add(entry.key + ":" + entry.state + ":" + entry.retryCount + ":" + entry.getRemainingDelay());
			}
		} finally {
			lock.unlock();
		}

		return snapshot;
	}

	static boolean hasWaiting() {
		lock.lock();

		boolean waiting;
		try {
			waiting = !waitingEntries.isEmpty();
		} finally {
			lock.unlock();
		}

		return waiting;
	}

	/**
	 * Copies and clears under the lock so no entry added between the two steps is lost; drained
	 * entries keep their state.
	 */
	static HashSet drainWaiting() {
		lock.lock();

		HashSet drained;
		try {
			drained = new HashSet(waitingEntries.keySet());
			waitingEntries.clear();
		} finally {
			lock.unlock();
		}

		return drained;
	}

	private static void untrackActive(BackoffEntry entry) {
		lock.lock();

		try {
			activeEntries.remove(entry);
		} finally {
			lock.unlock();
		}

	}

	private static void untrackWaiting(BackoffEntry entry) {
		lock.lock();

		try {
			waitingEntries.remove(entry);
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Starts a fresh cycle with the retry count at zero and the delay back at timeout. Clearing
	 * lastAttempt makes an entry in state 3 due at once, since now minus zero exceeds any delay.
	 */
	boolean retry(boolean clearLastAttempt) {
		lock.lock();

		boolean result;
		try {
			synchronized(this) {
				this.retryCount = 0;
				this.nextDelay = this.timeout;
				if (clearLastAttempt) {
					this.lastAttempt = 0L;
				}

				result = this.attempt(System.currentTimeMillis());
			}
		} finally {
			lock.unlock();
		}

		return result;
	}

	/**
	 * Returns true while the entry can still run, including a backed-off entry whose delay has not
	 * passed yet, which is left unchanged.
	 */
	boolean attempt(long now) {
		lock.lock();

		boolean result;
		try {
			synchronized(this) {
				// Pulls a future lastAttempt back to now so a clock set backwards cannot stretch
				// the wait.
				if (this.lastAttempt > now) {
					this.lastAttempt = now;
				}

				if (this.state == 3) {
					// Example: with lastAttempt 10000 and nextDelay 2000, the delay has passed at
					// now 12001. With maxRetries 3 and retryCount 3 the entry becomes exhausted;
					// otherwise it goes back to pending.
					if (now - this.lastAttempt > this.nextDelay) {
						if (this.retryCount >= this.maxRetries) {
							untrackActive(this);
							this.state = 5;
							return false;
						}

						trackActive(this);
						trackWaiting(this);
						this.state = 1;
					}

					return true;
				}

				// An exhausted entry stays refused until it is reset, for example through advance.
				if (this.state == 5) {
					return false;
				}

				// Idle and cancelled entries become pending here; pending or in-flight entries
				// stay as they are.
				if (!this.isPending()) {
					trackActive(this);
					trackWaiting(this);
					this.deferred = false;
					this.state = 1;
				}

				result = true;
			}
		} finally {
			lock.unlock();
		}

		return result;
	}

	/**
	 * Adds the entry to waitingEntries only, not activeEntries, and flags it so the next backOff
	 * releases it instead of counting a retry.
	 */
	void defer() {
		lock.lock();

		try {
			synchronized(this) {
				trackWaiting(this);
				this.deferred = true;
				this.state = 1;
			}
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Only a pending entry moves to in flight; any other state ignores the call.
	 */
	void markInFlight() {
		lock.lock();

		try {
			synchronized(this) {
				if (this.state == 1) {
					this.state = 2;
				}
			}
		} finally {
			lock.unlock();
		}

	}

	void backOffNow() {
		this.backOff(System.currentTimeMillis());
	}

	void backOff(long now) {
		lock.lock();

		try {
			synchronized(this) {
				// A deferred entry leaves both registries and goes idle instead of backing off.
				if (this.deferred) {
					this.softReset();
					return;
				}

				untrackWaiting(this);
				this.state = 3;
				this.lastAttempt = now;
				// Counts this failure toward maxRetries, then grows the delay. With nextDelay 2000
				// and factor 1.5, successive delays are 3000, 4500 and 6750, up to 120000; the
				// default factor 1.0 keeps the delay constant.
				++this.retryCount;
				// Grow the delay by the backoff factor, capped at two minutes.
				this.nextDelay = Math.min((long)((float)this.nextDelay * this.backoffFactor), 120000L);
			}
		} finally {
			lock.unlock();
		}

	}

	synchronized void setPayload(Object payload) {
		this.payload = payload;
	}

	synchronized byte getState() {
		return this.state;
	}

	/**
	 * Only a timeout above defaultTimeout is taken, and nextDelay is raised to at least that
	 * value. For example, default 2000 and setTimeout(5000) make the next wait 5000 unless backoff
	 * has already gone past it.
	 */
	synchronized void setTimeout(long timeout) {
		if (timeout > this.defaultTimeout) {
			this.timeout = timeout;
			if (timeout > this.nextDelay) {
				this.nextDelay = timeout;
			}
		}

	}

	/**
	 * Leaves both registries and zeroes the retry count; a later attempt can still revive a
	 * cancelled entry.
	 */
	void cancel() {
		lock.lock();

		try {
			synchronized(this) {
				untrackActive(this);
				untrackWaiting(this);
				this.state = 4;
				this.retryCount = 0;
			}
		} finally {
			lock.unlock();
		}

	}

	/**
	 * An entry outside a retry cycle (idle, cancelled or exhausted) is soft-reset first so it can
	 * start over; an active entry is simply attempted.
	 */
	boolean advance() {
		lock.lock();

		boolean result;
		try {
			synchronized(this) {
				result = this.attemptIf(!this.isActive());
			}
		} finally {
			lock.unlock();
		}

		return result;
	}

	synchronized int getMaxRetries() {
		return this.maxRetries;
	}

	synchronized int getRetryCount() {
		return this.retryCount;
	}

	synchronized Object getPayload() {
		return this.payload;
	}

	/**
	 * Gives the time left until the entry is due, floored at 50 ms so callers never get a zero or
	 * negative wait. For example, lastAttempt 1000, nextDelay 2000 and now 3100 give max(-100, 50)
	 * = 50. Inactive entries report one day.
	 */
	synchronized long getRemainingDelay() {
		return this.isActive() ? Math.max(this.lastAttempt + this.nextDelay - System.currentTimeMillis(), 50L) : 86400000L;
	}

	synchronized boolean isDone() {
		return this.state == 4 || this.state == 5;
	}

	synchronized boolean isActive() {
		return this.state == 1 || this.state == 2 || this.state == 3;
	}

	synchronized boolean isPending() {
		return this.state == 1 || this.state == 2;
	}

	synchronized boolean isIdle() {
		return this.state == 0;
	}

	@Override
	public synchronized String toString() {
		return this.key + ", state: " + this.state + ", retry: " + this.retryCount + "/" + this.maxRetries;
	}

	boolean attemptIf(boolean resetFirst) {
		lock.lock();

		boolean result;
		try {
			synchronized(this) {
				if (resetFirst) {
					this.softReset();
				}

				result = this.attempt(System.currentTimeMillis());
			}
		} finally {
			lock.unlock();
		}

		return result;
	}

	void softReset() {
		this.release(false);
	}

	/**
	 * Removes the entry from both registries and resets it. softReset keeps any timeout raised by
	 * setTimeout, while release(true) drops it.
	 */
	void release(boolean restoreTimeout) {
		lock.lock();

		try {
			synchronized(this) {
				untrackActive(this);
				untrackWaiting(this);
				this.reset(restoreTimeout);
			}
		} finally {
			lock.unlock();
		}

	}
}
