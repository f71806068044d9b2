/*
 * Defines the contract for syncing the online status setting over a server connection, returned as
 * a Completable.
 */
package com.meltarix.portal.mobilemessenger.library.sync2;

import com.meltarix.portal.mobilemessenger.library.service.ServerConnection;

import rx.Completable;

public interface OnlineStatusSync {
    Completable syncOnlineStatus(ServerConnection serverConnection);
}
