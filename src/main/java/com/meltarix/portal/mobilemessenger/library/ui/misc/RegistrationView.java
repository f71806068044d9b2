/*
 * Callbacks a registration screen implements: it receives registration state changes with
 * in-progress and finished flags, toggles a progress indicator and supplies a CountryResolver.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import com.meltarix.portal.mobilemessenger.gateway.net.CountryResolver;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;

public interface RegistrationView {

    void onRegistrationStateChanged(final RegistrationManager.CurrentRegistrationState registrationState, final boolean inProgress, final boolean finished);

    void setProgressVisible(boolean inProgress);

    CountryResolver getAppSettings();
}
