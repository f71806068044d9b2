package com.meltarix.portal.mobilemessenger.gateway;

import java.util.List;

/**
 * Read-only accessors; nothing in this interface changes an account.
 */
public interface MailAccount {
   String getAddress();

   String getDisplayName();

   List<String> getFolders();

   List<String> getLabels();

   String getName();

   int getPort();

   boolean isEnabled();
}
