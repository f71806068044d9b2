package com.meltarix.portal.mobilemessenger.library.extensions;

import androidx.fragment.app.c_2;
import androidx.fragment.app.d_2;
import androidx.fragment.app.i;
import androidx.fragment.app.o;

import app.util.collections.g_2;

public final class FragmentDialogsKt {
    /**
     * Adds the dialog under tag in a new transaction and ends it with d(). Only the receiver and
     * dialog go through g_2.b; tag does not.
     */
    public static final void showDialog(i fragmentManager, c_2 dialog, String tag) {
        g_2.b(fragmentManager, "$receiver");
        g_2.b(dialog, "dialog");
        o transaction = fragmentManager.a();
        transaction.a((d_2) dialog, tag);
        transaction.d();
    }
}
