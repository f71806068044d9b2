/*
 * Keeps the latest PersonalContext in memory as the default PacsStore, logging each read and
 * write; getPacs returns null until setPacs is called.
 */
package com.meltarix.portal.android.lib.login;

import com.meltarix.portal.android.lib.pacs.PersonalContext;

import timber.log.Timber;

public final class LoginLogic implements PacsStore {

    PersonalContext pacs = null;

    @Override
    public void setPacs(PersonalContext pac) {
        Timber.i("Setting new PAC in LoginLogic");
        this.pacs = pac;
    }

    @Override
    public PersonalContext getPacs() {
        Timber.i("Getting PACS from LoginLogic");
        return pacs;
    }


}
