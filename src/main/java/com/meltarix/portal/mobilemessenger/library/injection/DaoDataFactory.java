/*
 * Produces a TransactionRunner by handing the MobileMessengerDaoSession from the injected provider
 * to DataModule.provideSortOrder on each get call. Instances come only from the static create
 * method, since the constructor is private.
 */
package com.meltarix.portal.mobilemessenger.library.injection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.gateway.data.TransactionRunner;

import javax.inject.Provider;

public final class DaoDataFactory implements Factory {
  private final Provider<MobileMessengerDaoSession> daoProvider;

  private DaoDataFactory(Provider<MobileMessengerDaoSession> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public final Object get() {
    // A null from DataModule.provideSortOrder becomes a NullPointerException carrying the message
    // below instead of reaching the caller.
    return (TransactionRunner) Preconditions.checkNotNull(DataModule.provideSortOrder(daoProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<TransactionRunner> create(Provider<MobileMessengerDaoSession> daoProvider) {
    return new DaoDataFactory(daoProvider);
  }
}
