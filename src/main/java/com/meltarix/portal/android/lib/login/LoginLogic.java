package com.meltarix.portal.android.lib.login;

import com.meltarix.portal.android.lib.pacs.PersonalContext;

/**
 * Keeps only the latest context in memory; getPacs returns null until one is set.
 */
public final class LoginLogic implements PacsStore {

    PersonalContext pacs = null;

    @Override
    public void setPacs(PersonalContext pac) {
        g.a.a_2.b("Setting new PAC in LoginLogic");
        this.pacs = pac;
    }

    @Override
    public PersonalContext getPacs() {
        g.a.a_2.b("Getting PACS from LoginLogic");
        return pacs;
    }


}
