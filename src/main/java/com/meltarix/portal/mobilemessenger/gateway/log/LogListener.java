/*
 * Defines the callback contract for receivers of structured log events and thrown errors, along
 * with the severity and category enums passed to each event.
 */
package com.meltarix.portal.mobilemessenger.gateway.log;

import java.sql.Date;
import java.util.Map;

public interface LogListener {
    enum LogLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        CRITICAL
    }

    enum LogType {
        DEFAULT,
        HTTP,
        NAVIGATION,
        USER
    }

    void onLog(LogLevel logLevel, Date date, LogType logType, String message, String category, Map<String, String> properties);
    void onError(Throwable e, String friendlyMessage);
}
