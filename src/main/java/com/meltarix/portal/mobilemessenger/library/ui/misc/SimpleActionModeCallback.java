package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * An {@link ActionMode.Callback} that does nothing but create the mode: subclasses set up its menu.
 */
public abstract class SimpleActionModeCallback implements ActionMode.Callback {
    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(final ActionMode mode) {
    }
}
