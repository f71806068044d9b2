/*
 * Maps a domain key to a provider constant. fromDomain returns NONE for null, otherwise the first
 * constant whose domain matches ignoring case, otherwise UNKNOWN.
 */
package com.meltarix.portal.mobilemessenger.gateway;

public enum MailProvider {
   NONE((String)null),
   GMX("gmx"),
   WEB_DE("webde"),
   MAIL_COM("mailcom"),
   UNKNOWN((String)null);

   public final String domain;

   private MailProvider(String domain) {
      this.domain = domain;
   }

   public static MailProvider fromDomain(String domain) {
      MailProvider result;
      if(domain == null) {
         result = NONE;
      } else {
         MailProvider[] providers = values();
         int index = 0;

         while(true) {
            int count = providers.length;
            if(index >= count) {
               result = UNKNOWN;
               break;
            }

            result = providers[index];
            // equalsIgnoreCase is false against the null domains of NONE and UNKNOWN, so the loop
            // can never pick either; "WEBDE" matches WEB_DE.
            if(domain.equalsIgnoreCase(result.domain)) {
               break;
            }

            ++index;
         }
      }

      return result;
   }
}
