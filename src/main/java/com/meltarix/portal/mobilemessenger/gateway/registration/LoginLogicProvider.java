/*
 * Two login steps exposed as observables: loadHID from username and password, and loginUas for an
 * account and mail provider.
 */
package com.meltarix.portal.mobilemessenger.gateway.registration;

import com.meltarix.portal.mobilemessenger.gateway.MailProvider;

import rx.Observable;

public interface LoginLogicProvider {

    Observable<String> loadHID(String username, String password);

    Observable<String> loginUas(final String accountId, final MailProvider mailProvider);
}
