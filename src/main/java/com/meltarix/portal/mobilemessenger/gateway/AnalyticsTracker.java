/*
 * Contract that Analytics calls for each event and on flush.
 */
package com.meltarix.portal.mobilemessenger.gateway;

public interface AnalyticsTracker {
   void flush();

   void trackEvent(String type, String name);

   void trackEventWithAttributes(String type, String name, String key, String value, String... additional);
}
