/*
 * Drives BackoffEntry with explicit timestamps, so delays are checked to the millisecond. The
 * expiry case reads its static registry through reflection.
 */
package com.sysaren.android.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class BackoffEntryTest {
	@Before
	public void setUp() {
		// Entries live in static sets shared by all tests, so each test starts from an empty
		// registry.
		BackoffEntry.clearAll();
	}

	@Test
	public void delayGrowsByTheFactorUntilRetriesRunOut() {
		// Two retries, a 1000 ms base and factor 2: the first back-off waits 2000 ms and the
		// second 4000 ms.
		BackoffEntry e = BackoffEntry.createWithPolicy("k", 2, 1000, 2.0f);
		long t = 100000;
		assertTrue(e.attempt(t));
		assertTrue(e.isPending());

		e.backOff(t);
		assertEquals(3, e.getState());
		// the wait must pass strictly: at +2000 it still backs off
		assertTrue(e.attempt(t + 2000));
		assertEquals(3, e.getState());
		// State 3 is the waiting one; an attempt moves the entry to 1 once the wait is over.
		assertTrue(e.attempt(t + 2001));
		assertEquals(1, e.getState());

		t += 2001;
		e.backOff(t);
		assertTrue(e.attempt(t + 4000));
		assertEquals(3, e.getState());
		// the second back-off used the last retry: the next due attempt gives up
		assertFalse(e.attempt(t + 4001));
		assertTrue(e.isDone());
	}

	@Test
	public void delayIsCappedAtTwoMinutes() {
		BackoffEntry e = BackoffEntry.createWithPolicy("k", 10, 100000, 5.0f);
		e.attempt(1000);
		e.backOff(1000);
		// 100000 × 5 would be 500000 ms, but the wait stops at 120000, so an attempt proceeds at
		// +120001.
		assertTrue(e.attempt(1000 + 120000));
		assertEquals(3, e.getState());
		assertTrue(e.attempt(1000 + 120001));
		assertEquals(1, e.getState());
	}

	@Test
	public void waitingEntriesAreDrainedOnce() {
		BackoffEntry a = BackoffEntry.create("a");
		BackoffEntry b = BackoffEntry.create("b");
		a.attempt(System.currentTimeMillis());
		b.attempt(System.currentTimeMillis());
		// backing off takes an entry out of the waiting set
		b.backOffNow();

		assertTrue(BackoffEntry.hasWaiting());
		HashSet drained = BackoffEntry.drainWaiting();
		assertEquals(1, drained.size());
		assertTrue(drained.contains(a));
		assertFalse(BackoffEntry.hasWaiting());
		assertTrue(BackoffEntry.drainWaiting().isEmpty());
	}

	// entries are tracked from their first attempt; this moves that time back
	@SuppressWarnings("unchecked")
	private static void trackedAgo(BackoffEntry e, long ms) throws Exception {
		// activeEntries maps each entry to the time of its first attempt; writing an older time
		// makes the entry look tracked that long.
		Field f = BackoffEntry.class.getDeclaredField("activeEntries");
		f.setAccessible(true);
		((ConcurrentHashMap<Object, Object>) f.get(null)).put(e, System.currentTimeMillis() - ms);
	}

	@Test
	public void entriesExpireAfterSixMinutesUnlessEndless() throws Exception {
		BackoffEntry e = BackoffEntry.createWithPolicy("k", 3, 1000, 1.0f);
		BackoffEntry endless = BackoffEntry.createWithPolicy("e", 99999, 1000, 1.0f);
		e.attempt(System.currentTimeMillis());
		endless.attempt(System.currentTimeMillis());
		e.setTimeout(5000);

		// 359000 ms is just under the 360000 ms limit, so the entry stays pending.
		trackedAgo(e, 359000);
		BackoffEntry.expireStale();
		assertTrue(e.isPending());

		trackedAgo(e, 360000);
		// 99999 retries marks an endless entry, which an hour of tracking does not expire.
		trackedAgo(endless, 3600000);
		BackoffEntry.expireStale();
		assertTrue(e.isIdle());
		assertTrue(endless.isPending());
		// the reset restored the default timeout: a new back-off waits 1000 ms again
		e.attempt(1000);
		e.backOff(1000);
		assertTrue(e.attempt(2001));
		assertEquals(1, e.getState());
	}
}
