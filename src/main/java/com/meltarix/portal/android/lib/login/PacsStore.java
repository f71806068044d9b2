/*
 * Holds the PersonalContext fetched by a successful login.
 */
package com.meltarix.portal.android.lib.login;

import com.meltarix.portal.android.lib.pacs.PersonalContext;

public interface PacsStore {

	void setPacs(PersonalContext pacs);
	
	PersonalContext getPacs();
}
