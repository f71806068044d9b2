package com.meltarix.portal.android.optin;

/**
 * A callback for the user's interaction with the opt in dialog.
 */

public interface OptInCallback {

    /**
     * Called when user clicks on the positive button.
     */
    void onPositiveClick(int requestCode);

    /**
     * Called when user clicks on the negative button.
     */
    void onNegativeClick(int requestCode);
    /**
     * Called when user clicks on the link provided.
     */
    void onLinkClick(int requestCode);
    /**
     * Called whenever a button is clicked.
     *
     * @param buttonId One of the values which identify the clicked button
     */
    void onButtonClick(int buttonId);
    /**
     * Called when user dismisses the dialog.
     */
    void onDismiss();
    /**
     * Called with the result of the dialog and its related request code.
     */
    void onResult(boolean implicitResult, int requestCode);

}
