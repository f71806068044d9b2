/*
 * Loads a raw SQL query from SqlCipherDatabase on the loader's background thread and keeps the
 * loader watching for changes. loadInBackground runs the query with the loader's projection,
 * selection, arguments and sort order, and logs the row count and time. It then ties the cursor to
 * an optional notification URI and to a force-load observer, so changes lead to a reload.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

public final class DatabaseCursorLoader extends CursorLoader {
    /**
     * Inner observer of this loader; when a registered cursor reports a change, it makes the
     * loader load again.
     */
    private final Loader<Cursor>.ForceLoadContentObserver contentObserver = new ForceLoadContentObserver();
    private final SqlCipherDatabase database;
    private final String query;
    private final Uri notificationUri;

    public DatabaseCursorLoader(Context context, SqlCipherDatabase database, String query, Uri notificationUri) {
        super(context);
        this.database = database;
        this.query = query;
        this.notificationUri = notificationUri;
    }

    @Override
    public final Cursor loadInBackground() {
        Logger2.debug2("DatabaseCursorLoader", new StringBuilder().append("Querying ").append(this.query).toString());
        long startTime = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            cursor = this.database.query(this.query, getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
        } catch (RuntimeException e) {
            // Rewraps any query failure with the SQL text attached, keeping the original exception
            // as the cause.
            throw new RuntimeException(new StringBuilder().append("Query failed for ").append(this.query).toString(), e);
        }

        if (cursor != null) {
            int count = cursor.getCount();
            Logger2.debug2("DatabaseCursorLoader", new StringBuilder().append("Querying ").append(this.query).append(" resulted in ").append(count).append(" rows ").append("(").append(System.currentTimeMillis() - startTime).append(" ms)").toString());
            if (this.notificationUri != null) {
                // Without a URI, changes announced through the content resolver do not reach this
                // cursor; the direct observer below is still registered.
                cursor.setNotificationUri(getContext().getContentResolver(), this.notificationUri);
            }

            cursor.registerContentObserver(this.contentObserver);
        }

        return cursor;
    }

}
