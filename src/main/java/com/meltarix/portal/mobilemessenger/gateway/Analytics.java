/*
 * Fans each event out to every registered AnalyticsTracker. Registration only queues a Provider.
 * Each track or flush call first drains that queue, calling get() on each provider and appending
 * the tracker, so trackers are created lazily on first use. The two static collections are shared
 * by all threads: the queue takes registrations, and the list is what the event loops iterate.
 * trackAction and trackPageView are shorthands that pass the types "event" and "pi".
 */
package com.meltarix.portal.mobilemessenger.gateway;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Provider;

public final class Analytics {
   /**
    * Copy-on-write, so a loop over trackers sees a snapshot even if another thread's drain appends
    * a tracker mid-iteration.
    */
   static List<AnalyticsTracker> trackers = new CopyOnWriteArrayList<>();
   /**
    * Filled by registerTracker from any thread and emptied only inside drainPendingTrackers.
    */
   static Queue<Provider<AnalyticsTracker>> pendingTrackers = new ConcurrentLinkedQueue<>();

   /**
    * Provider.get() is not called here but on the next track or flush call.
    */
   public static void registerTracker(Provider<AnalyticsTracker> provider) {
      pendingTrackers.add(provider);
   }

   public static void trackAction(String name) {
      trackEvent("event", name);
   }

   public static void trackPageView(String name) {
      trackEvent("pi", name);
   }

   public static void trackEvent(String type, String name) {
      drainPendingTrackers();
      int trackerCount = trackers.size();
      // With no trackers the event is only debug-logged and then lost; it is not kept for trackers
      // registered later.
      if(trackerCount == 0) {
         Logger2.debug2("AnalyticsTrackerInstance", "No tracker for event: " + type + "." + name);
      } else {
         for(AnalyticsTracker tracker : trackers) {
            tracker.trackEvent(type, name);
         }
      }

   }

   // Instantiates trackers registered through providers since the last call
   private static synchronized void drainPendingTrackers() {
      // The method is synchronized, so two concurrent drains cannot both call get() on the same
      // provider.
      while(!pendingTrackers.isEmpty()) {
         Provider<AnalyticsTracker> provider = pendingTrackers.poll();
         if(provider != null) {
            AnalyticsTracker tracker = provider.get();
            trackers.add(tracker);
         }
      }

   }

   public static void trackEventWithAttributes(String type, String name, String key, String value, String... additional) {
      drainPendingTrackers();
      int trackerCount = trackers.size();
      if(trackerCount == 0) {
         Logger2.debug2("AnalyticsTrackerInstance", "No tracker for event: " + type + "." + name + " with " + key + "=" + value + ", additional: " + Arrays.toString(additional));
      } else {
         for(AnalyticsTracker tracker : trackers) {
            tracker.trackEventWithAttributes(type, name, key, value, additional);
         }
      }

   }

   /**
    * Drains first, so a tracker registered but not yet created is still built and flushed.
    */
   public static void flush() {
      drainPendingTrackers();
      for(AnalyticsTracker tracker : trackers) {
         tracker.flush();
      }

   }
}
