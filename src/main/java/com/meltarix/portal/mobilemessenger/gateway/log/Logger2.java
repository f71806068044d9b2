/*
 * Static logging facade that sends plain messages to LogTarget sinks and structured events to
 * LogListener receivers. Sinks and receivers are registered as Providers in concurrent queues and
 * are created only when a later log call drains those queues into copy-on-write lists, in
 * registration order. Plain messages reach targets only while the enabled flag is true, whereas
 * error() and logThrowable notify listeners regardless of it. Overloads that take an int mask fill
 * in defaults for omitted arguments before delegating to the full-argument methods.
 */
package com.meltarix.portal.mobilemessenger.gateway.log;

import android.util.Log;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.sql.Date;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Provider;

public final class Logger2 {

    /**
     * Single instance whose synchronized drain methods keep Provider resolution to one thread at a
     * time.
     */
    public static final Logger2   INSTANCE                   = new Logger2();
    /**
     * Gates only logToTargets. Listener delivery never reads this flag.
     */
    private static      boolean   enabled                    = false;
    /**
     * A CopyOnWriteArrayList lets the unsynchronized for-each in logToTargets run while a drain on
     * another thread appends.
     */
    private static final List<LogTarget>                targets              = new CopyOnWriteArrayList<>();
    /**
     * Providers waiting to be resolved. Each one is polled and its get() called once, on the next
     * log call that drains this queue.
     */
    private static final Queue<Provider<LogTarget>>     pendingTargetProviders = new ConcurrentLinkedQueue<>();
    private static final List<LogListener>              listeners            = new CopyOnWriteArrayList<>();
    private static final Queue<Provider<LogListener>>   pendingListenerProviders   = new ConcurrentLinkedQueue<>();
    private Logger2() {}
    /**
     * provide log targets for logging
     *
     * @param targetProvider Provider for LogTarget, resolved lazily on the next log call
     */
    public static void addTargetProvider(Provider<LogTarget> targetProvider) {
        // Kotlin's parameter check rejects a null provider before it is queued.
        Intrinsics.checkParameterIsNotNull(targetProvider, "provider");
        synchronized (pendingTargetProviders) {
            pendingTargetProviders.add(targetProvider);
        }
    }

    /**
     * provide log listeners to receive logging
     *
     * @param listenerProvider Provider for LogListener, resolved lazily on the next event
     */
    public static void addListenerProvider(Provider<LogListener> listenerProvider) {
        Intrinsics.checkParameterIsNotNull(listenerProvider, "provider");
        synchronized (pendingListenerProviders) {
            pendingListenerProviders.add(listenerProvider);
        }
    }

    public static final void reset() {
        Logger2.enabled = false;
    }

    /**
     * Synchronized on INSTANCE, so two threads cannot resolve queued providers at the same time.
     * Each get() result is appended, so a provider added twice yields two targets.
     */
    private synchronized void drainTargetProviders() {
        while (!pendingTargetProviders.isEmpty()) {
            Provider<LogTarget> trackerProvider = pendingTargetProviders.poll();
            if (trackerProvider != null) {
                targets.add(trackerProvider.get());
            }
        }
    }

    private synchronized void drainListenerProviders() {
        while (!pendingListenerProviders.isEmpty()) {
            Provider<LogListener> trackerProvider = pendingListenerProviders.poll();
            if (trackerProvider != null) {
                listeners.add(trackerProvider.get());
            }
        }
    }

    private void logToTargets(int level, String tag, String message, Throwable throwable) {
        if (!enabled) {
            return;
        }

        // The drain runs only after the enabled check, so providers added while logging is
        // disabled stay unresolved.
        drainTargetProviders();

        for (LogTarget target : targets) {
            target.write(level, tag, message, throwable);
        }
    }


    /**
     * Check, whether logging is enabled
     *
     * @return  Whether logging is enabled or not
     */
    public static final boolean isEnabled() {
        return enabled;
    }

    public static final void error(String tag, String message, Throwable throwable) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        INSTANCE.logToTargets(Log.ERROR, tag, message, throwable);

        // With no message, the throwable's localized message is used, and an empty string when
        // both are missing, because logEvent rejects a null message.
        String eventMessage = message;
        if (eventMessage == null && throwable != null) {
            eventMessage = throwable.getLocalizedMessage();
        }
        // Mask 6 (2|4) supplies the current date and the DEFAULT type. The ERROR level, category
        // "log" and a single "tag" property are passed explicitly.
        logEvent(LogListener.LogLevel.ERROR, null, null, eventMessage == null ? "" : eventMessage, "log", Collections.singletonMap("tag", tag), 6);
    }

    public static final void warn(String tag, String message, Throwable throwable) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        INSTANCE.logToTargets(Log.WARN, tag, message, throwable);
    }

    public static final void info(String tag, String message, Throwable throwable) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        INSTANCE.logToTargets(Log.INFO, tag, message, throwable);
    }

    public static final void debug(String tag, String message, Throwable throwable) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        INSTANCE.logToTargets(Log.DEBUG, tag, message, throwable);
    }

    public static final void verbose(String tag, String message, Throwable throwable) {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        INSTANCE.logToTargets(Log.VERBOSE, tag, message, throwable);
    }

    private static void logEvent(LogListener.LogLevel logLevel, Date date, LogListener.LogType logType, String message, String category, Map<String, String> properties) {

        Intrinsics.checkParameterIsNotNull(logLevel, "level");
        // Date and type must be non-null here, so callers with missing values go through the mask
        // overload, which fills them in first.
        Intrinsics.checkParameterIsNotNull(date, "timestamp");
        Intrinsics.checkParameterIsNotNull(logType, "type");
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(category, "category");
        Intrinsics.checkParameterIsNotNull(properties, "data");
        INSTANCE.drainListenerProviders();
        for (LogListener listener : listeners) {
            listener.onLog(logLevel, date, logType, message, category, properties);
        }

    }

    /**
     * Unlike error(), this never writes to targets. It hands the throwable to each listener's
     * onError and passes friendlyMessage through unchecked.
     */
    public static final void logThrowable(Throwable throwable, String friendlyMessage) {
        Intrinsics.checkParameterIsNotNull(throwable, "throwable");
        INSTANCE.drainListenerProviders();

        for (LogListener listener : listeners) {
            listener.onError(throwable, friendlyMessage);
        }
    }

    public static void info(String tag, String message) {
        info(tag, message, null);
    }
    public static void debug(String tag, String message) {
        debug(tag, message, null);
    }
    public static void verbose(String tag, String message) {
        verbose(tag, message, null);
    }

    // Bit 2 of the mask replaces the message with an empty string.
    private static void error(String tag, String message, int i) {
        if ((i & 2) != 0) {
            message = "";

        }
        // The null third argument selects the Throwable overload, which writes to targets and also
        // notifies listeners.
        error(tag, message, null);
    }

    /**
     * Mask bit 2 blanks the message, as in the private error overload. Warnings reach targets
     * only, never listeners.
     */
    public static void warn(String tag, String message, int i) {
        if ((i & 2) != 0) {
            message = "";
        }
        warn(tag, message, null);
    }

    // Mask bits select defaults: 1 level, 2 date, 4 type, 32 properties.
    public static void logEvent(LogListener.LogLevel logLevel, Date date, LogListener.LogType logType, String message, String category, Map map, int i) {
        if ((i & 1) != 0) {
            logLevel = LogListener.LogLevel.DEBUG;
        }
        if ((i & 2) != 0) {
            date = new Date(System.currentTimeMillis());
        }
        if ((i & 4) != 0) {
            logType = LogListener.LogType.DEFAULT;
        }

        if ((i & 32) != 0) {
            map = MapsKt.emptyMap();
        }
        // Bits 8 and 16 are never tested, so message and category always pass through unchanged
        // and must be non-null. For example, mask 39 = 32+4+2+1 yields DEBUG, the current date,
        // DEFAULT and an empty map.
        logEvent(logLevel, date, logType, message, category, map);
    }

    public static final void info2(String tag, String message) {
        info(tag, message, null);
    }

    public static final void debug2(String tag, String message) {
        debug(tag, message, null);
    }

    public static final void verbose2(String tag, String message) {
        verbose(tag, message, null);
    }

    public static final void error(String tag) {
        // Mask 6 has bit 2 set, so the message becomes an empty string before it is logged.
        error(tag, null, 6);
    }

    public static final void error(String tag, String message) {
        // Mask 4 leaves bit 2 clear, so the given message is kept.
        error(tag, message, 4);
    }

    public static final void warn(String tag) {
        warn(tag, null, 6);
    }

    public static final void warn(String tag, String message) {
        warn(tag, message, 4);
    }

    public static final void logWithCategory(String message, String category) {
        // Mask 39 fills in level DEBUG, the current date, the DEFAULT type and an empty map.
        // Message and category must still be non-null.
        logEvent(null, null, null, message, category, null, 39);
    }

}
