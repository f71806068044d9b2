package com.meltarix.portal.mobilemessenger.library.injection;

import a.a.d_2;
import a.a.h;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.gateway.data.TransactionRunner;

import javax.inject.Provider;

/**
 * Supplies the TransactionRunner built by DataModule.provideSortOrder from a DAO session.
 */
public final class DaoDataFactory implements d_2 {
  private final Provider<MobileMessengerDaoSession> daoProvider;

  private DaoDataFactory(Provider<MobileMessengerDaoSession> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public final Object get() {
    // A session is requested from daoProvider on every call, before the runner is built.
    return (TransactionRunner) h.a(DataModule.provideSortOrder(daoProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static d_2<TransactionRunner> create(Provider<MobileMessengerDaoSession> daoProvider) {
    return new DaoDataFactory(daoProvider);
  }
}
