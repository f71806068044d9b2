package com.meltarix.portal.mobilemessenger.gateway;

import java.util.List;

/**
 * A local address-book contact. Read-only accessors; nothing in this interface changes it.
 */
public interface MailAccount {
   String getPhotoUri();

   String getDisplayName();

   List<String> getPhoneNumbers();

   List<String> getEmails();

   String getContactId();

   int getTimesContacted();

   boolean isStarred();
}
