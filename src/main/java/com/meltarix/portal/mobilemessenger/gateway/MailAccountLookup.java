/*
 * Returns MailAccount contacts for a query, which may be null.
 */
package com.meltarix.portal.mobilemessenger.gateway;

import java.util.List;

import javax.annotation.Nullable;

public interface MailAccountLookup {
   List<MailAccount> findAccounts(@Nullable String query);
}
