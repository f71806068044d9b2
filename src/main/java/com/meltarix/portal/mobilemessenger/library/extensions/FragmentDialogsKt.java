package com.meltarix.portal.mobilemessenger.library.extensions;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentDialogsKt {
    /**
     * Adds the dialog under tag in a new transaction and commits it allowing state loss. Only the
     * receiver and dialog are null-checked; tag is not.
     */
    public static final void showDialog(FragmentManager fragmentManager, DialogFragment dialog, String tag) {
        Intrinsics.checkParameterIsNotNull(fragmentManager, "$receiver");
        Intrinsics.checkParameterIsNotNull(dialog, "dialog");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dialog, tag);
        transaction.commitAllowingStateLoss();
    }
}
