/*
 * Keeps queued events in one SQLite table, BrainEvent, where each row holds a URL segment, that
 * segment's stored length and a timestamp. One instance per process is built lazily from the
 * application context using double-checked locking. The sender job reads urlCreator and
 * maxUrlLength from this shared instance, so both must be set before that job runs. An upgrade
 * drops and recreates the table, and any queued rows are lost.
 */
package com.meltarix.portal.brain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * Internal database.
 */
public class BrainDatabase extends SQLiteOpenHelper {

    public final boolean debug;

    public BaseUrlCreator urlCreator;
    public int maxUrlLength;

    private static volatile BrainDatabase instance = null;

    /**
     * The first call fixes the debug flag, and later calls return the same instance whatever they
     * pass.
     */
    public static BrainDatabase getInstance(Context context, boolean debug) {
        if (instance == null) {
            synchronized (BrainDatabase.class) {
                if (instance == null) {
                    instance = new BrainDatabase(context.getApplicationContext(), debug);
                }
            }
        }

        return instance;
    }

    private BrainDatabase(Context context, boolean debug) {
        super(context, "BrainTracker", null, 1);
        this.debug = debug;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE BrainEvent ("
                + "_id INTEGER PRIMARY KEY, "
                + "url_segment TEXT NOT NULL, "
                + "url_segment_length INTEGER NOT NULL, "
                + "timestamp INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        recreateTable(db);
    }

    /**
     * Sums the stored length column rather than measuring the segment text. An empty result leaves
     * the total at 0.
     */
    public final int getTotalUrlLength() {
        int total = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT SUM(url_segment_length) FROM BrainEvent", null);

            if (c.moveToFirst()) {
                total = c.getInt(0);
            } else {
                total = 0;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return total;
    }

    /**
     * Deletes rows by id inside one transaction. If any delete throws, success is never marked and
     * none of the batch's rows are removed.
     */
    final void deleteEvents(List<StoredEvent> urls) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            for (StoredEvent url : urls) {
                db.delete("BrainEvent", "_id = ?", new String[] { String.valueOf(url.id) });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Discards every queued event and builds an empty table again through onCreate.
     */
    @SuppressLint("CommitPrefEdits")
    public final void recreateTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS BrainEvent");
        onCreate(database);
    }
}
