/*
 * Connects a fragment with a bound service to the loader framework through the fixed loader id
 * 1000304. onResume() starts the loader, and onCreateLoader() builds it from the subclass only
 * while a service is bound. Each finished cursor goes to the subclass's adapter, followed by
 * onDataChanged(), and a reset empties the adapter.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

public abstract class CursorLoaderFragment extends BoundFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    public abstract androidx.cursoradapter.widget.CursorAdapter getCursorAdapter();

    public abstract androidx.loader.content.Loader<Cursor> createCursorLoader();

    public abstract void onDataChanged();

    // loader finished: hands the cursor to the adapter
    @Override public final void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor o) {

        final Cursor cursor = (Cursor) o;
        // moveToFirst() here only feeds the log line; changeCursor() swaps in the new cursor and
        // closes the old one.
        final boolean hasData = cursor.moveToFirst();
        Logger2.debug(getClass().getSimpleName(), "Cursor has data: " + hasData);
        getCursorAdapter().changeCursor(cursor);
        onDataChanged();
    }

    // creates the loader once the service is bound
    @Override public final androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (getBoundService() != null) {
            return createCursorLoader();
        }
        // Without a bound service, no loader is built.
        return null;
    }

    // loader reset: clears the adapter's cursor
    @Override public final void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {

        getCursorAdapter().changeCursor((Cursor) null);
    }

    // starts the cursor loader
    @Override public void onResume() {

        super.onResume();
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(1000304, null, this);
    }
}
