/*
 * Contract for objects that need a Context to do startup work.
 */
package com.meltarix.portal.mobilemessenger.library.startup;

import android.content.Context;

public interface ContextInitializer {
    void initialize(Context context);
}
