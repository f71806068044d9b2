/*
 * Push-related callbacks: a token callback from MessageListener plus replay of an unsent
 * registration and delivery of push data.
 */
package com.meltarix.portal.mobilemessenger.library.storage;

import android.os.Bundle;

import com.meltarix.portal.android.lib.listeners.MessageListener;

public interface PushCallbacks extends MessageListener {

    void resumePending();

    void handlePushBundle(Bundle data);
}
