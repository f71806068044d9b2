package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger;

/**
 * Loader callbacks. Each finished cursor goes to the subclass adapter, then onDataChanged runs.
 */
public abstract class CursorLoaderFragment extends BoundFragment implements androidx.g.a.a_2.a_3 {

    public abstract androidx.c.a.a_2 getCursorAdapter();

    public abstract androidx.g.b.c_2<Cursor> createCursorLoader();

    public abstract void onDataChanged();

    // loader finished: hands the cursor to the adapter
    @Override public final void a(Object o) {

        final Cursor cursor = (Cursor) o;
        // Also positions the cursor on its first row before the adapter receives it.
        final boolean hasData = cursor.moveToFirst();
        Logger.debug(getClass().getSimpleName(), "Cursor has data: " + hasData);
        getCursorAdapter().a(cursor);
        onDataChanged();
    }

    // creates the loader once the service is bound
    @Override public final androidx.g.b.c_2<Cursor> a() {

        // No loader is created until a bound service exists; null is returned instead.
        if (getBoundService() != null) {
            return createCursorLoader();
        }
        return null;
    }

    // loader reset: clears the adapter's cursor
    @Override public final void b() {

        getCursorAdapter().a((Cursor) null);
    }

    // starts the cursor loader
    @Override public void t() {

        super.t();
        // Same id as the reload on search change in ContactsSelectionFragment.
        androidx.g.a.a_2.a((androidx.lifecycle.i) this).a(1000304, this);
    }
}
