/*
 * Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common 16.x API), part of the
 * plain Firebase stand-in (see README, "Stand-ins"): Firebase's push needs Google's servers, which
 * can't be had here. One default app per process; it keeps only the data-collection switch.
 */
package com.google.firebase;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT_APP = new FirebaseApp();

    private volatile boolean dataCollectionDefaultEnabled = true;

    public static FirebaseApp getInstance() {
        return DEFAULT_APP;
    }

    public void setDataCollectionDefaultEnabled(boolean enabled) {
        dataCollectionDefaultEnabled = enabled;
    }
}
