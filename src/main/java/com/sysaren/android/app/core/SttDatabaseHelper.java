/*
 * Creates and maintains the app's SQLite schema of four tables: cached nodes, channels, their
 * users and history entries. The helper opens sysaren.db at schema version 19. onUpgrade and
 * onDowngrade both drop outdated cache tables and then rerun onCreate, which only adds tables that
 * are missing, so data in the other tables survives a version change.
 */
package com.sysaren.android.app.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SttDatabaseHelper extends SQLiteOpenHelper
{
    SttDatabaseHelper()
    {
        // Raising 19 makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
        super(SttServiceCore.getAppContext(), "sysaren.db", null, 19);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            // nodes_cache has no key or unique constraint, so duplicate rows are not rejected.
            db.execSQL("CREATE TABLE IF NOT EXISTS nodes_cache ( net TEXT NOT NULL, guid TEXT NOT NULL, address TEXT NOT NULL, port INTEGER NOT NULL, ver INTEGER DEFAULT 0, ts INTEGER NOT NULL )");
            db.execSQL("CREATE TABLE IF NOT EXISTS channels ( id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT NOT NULL, flags INTEGER DEFAULT 0, params TEXT, descr BLOB NOT NULL, signature BLOB NOT NULL, password_hash BLOB, public_key BLOB NOT NULL, private_key BLOB )");
            db.execSQL("CREATE TABLE IF NOT EXISTS users ( id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER NOT NULL, guid TEXT NOT NULL, rev INTEGER DEFAULT 0, flags INTEGER DEFAULT 0, name TEXT, nameChanged TEXT, ts_last_activity INTEGER DEFAULT 0 )");
            db.execSQL("CREATE TABLE IF NOT EXISTS history ( id INTEGER PRIMARY KEY AUTOINCREMENT, stream_id INTEGER NOT NULL, channel_id INTEGER NOT NULL, user_id INTEGER, flags INTEGER DEFAULT 0, ts INTEGER DEFAULT 0, info TEXT DEFAULT NULL )");
        }
        catch (Exception e)
        {
            SttServiceCore.logError("SttDb", e);
        }
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {onUpgrade(db, oldVersion, newVersion);}
    // Drops caches from older schema versions, then recreates any missing tables
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        try
        {
            // Example: from version 17 both blocks run, dropping nets_cache and nodes_cache, and
            // the second drop finds nothing; from 18 only nodes_cache goes; from 19 or higher
            // nothing is dropped.
            if (oldVersion < 18)
            {
                db.execSQL("DROP TABLE IF EXISTS nets_cache");
                db.execSQL("DROP TABLE IF EXISTS nodes_cache");
            }
            if (oldVersion < 19)
            {
                db.execSQL("DROP TABLE IF EXISTS nodes_cache");
            }
        }
        catch (Exception e)
        {
            SttServiceCore.logError("SttDb", e);
        }
        // Outside the try, so tables are recreated even when a drop fails.
        onCreate(db);
    }

    String keyMaterial = "YOUR_BASE64_PUBLIC_KEY";
}
