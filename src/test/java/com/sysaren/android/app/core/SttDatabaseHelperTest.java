/*
 * Checks the database helper on a fresh file and on a file left at version 17. setUp builds a core
 * on the test application first, because the helper is made with no arguments and works from the
 * core's context; tearDown releases that core. Each test opens its own writable database, inspects
 * tables and rows through sqlite_master and queries, and closes it at the end.
 */
package com.sysaren.android.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SttDatabaseHelperTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private SttServiceCore core;

	@Before
	public void setUp() {
		// the helper opens the database of the core's context
		core = new SttServiceCore(ctx, null);
	}

	@After
	public void tearDown() {
		core.release();
	}

	/**
	 * Lists the names of all tables from sqlite_master; try-with-resources closes the cursor even
	 * when a read throws.
	 */
	private static Set<String> tables(SQLiteDatabase db) {
		Set<String> names = new HashSet<>();
		try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
			while (c.moveToNext()) names.add(c.getString(0));
		}
		return names;
	}

	@Test
	public void freshDatabaseGetsTheSchema() {
		SQLiteDatabase db = new SttDatabaseHelper().getWritableDatabase();
		// A new database is created straight at version 19, with all four tables checked here.
		assertEquals(19, db.getVersion());
		assertTrue(tables(db).containsAll(java.util.Arrays.asList("nodes_cache", "channels", "users", "history")));

		ContentValues v = new ContentValues();
		v.put("stream_id", 5);
		v.put("channel_id", 1);
		// Only stream_id and channel_id are set, so the row shows the column defaults: flags 0 and
		// info null.
		long id = db.insert("history", null, v);
		try (Cursor c = db.query("history", null, "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(0, c.getInt(c.getColumnIndexOrThrow("flags")));
			assertTrue(c.isNull(c.getColumnIndexOrThrow("info")));
		}
		db.close();
	}

	@Test
	public void upgradeFrom17DropsTheCachesAndKeepsTheGroups() {
		// Writes a version-17 file by hand at the path the helper then opens, with one row in
		// nodes_cache and one channel row.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("sysaren.db"), null);
		old.execSQL("CREATE TABLE nets_cache ( net TEXT )");
		old.execSQL("CREATE TABLE nodes_cache ( net TEXT, address TEXT )");
		old.execSQL("INSERT INTO nodes_cache VALUES ('n', 'a')");
		old.execSQL("CREATE TABLE channels ( id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT NOT NULL, flags INTEGER DEFAULT 0, params TEXT, descr BLOB NOT NULL, signature BLOB NOT NULL, password_hash BLOB, public_key BLOB NOT NULL, private_key BLOB )");
		old.execSQL("INSERT INTO channels (guid, descr, signature, public_key) VALUES ('g1', x'00', x'00', x'00')");
		// Version 17 makes the helper run its upgrade to 19 when it opens the file.
		old.setVersion(17);
		old.close();

		SQLiteDatabase db = new SttDatabaseHelper().getWritableDatabase();
		assertEquals(19, db.getVersion());
		Set<String> names = tables(db);
		// nets_cache is dropped and not created again.
		assertFalse(names.contains("nets_cache"));
		assertTrue(names.containsAll(java.util.Arrays.asList("nodes_cache", "users", "history")));
		// the cache was made again with the new columns, empty
		try (Cursor c = db.rawQuery("SELECT guid, port, ver, ts FROM nodes_cache", null)) {
			// Selecting guid, port, ver and ts would throw on the old two-column table, so the
			// query checks the new columns, and a count of 0 shows that the old row is gone.
			assertEquals(0, c.getCount());
		}
		// The channel row with guid g1 survives the upgrade unchanged.
		try (Cursor c = db.rawQuery("SELECT guid FROM channels", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("g1", c.getString(0));
		}
		db.close();
	}
}
