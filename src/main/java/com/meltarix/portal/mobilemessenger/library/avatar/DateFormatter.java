package com.meltarix.portal.mobilemessenger.library.avatar;

import android.content.Context;
import android.text.format.DateUtils;

import com.meltarix.portal.mobilemessenger.common.Clock;

import java.util.TimeZone;

import javax.inject.Inject;

/**
 * Formats message times, date headers and last-seen times, and names a user's time zone with its
 * current time there.
 */
public class DateFormatter {
    private final Context context;
    private final Clock clock;

    @Inject
    public DateFormatter(final Context context, final Clock clock) {
        this.context = context;
        this.clock = clock;
    }

    /**
     * A time of today shows as its time only; an older one as its date, followed by its time when
     * withTime is set.
     */
    public String format(final long timestamp, final boolean withTime) {
        final boolean today = DateUtils.isToday(timestamp);
        final int flags = (today ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE)
                | (withTime ? DateUtils.FORMAT_SHOW_TIME : 0);
        return DateUtils.formatDateTime(context, timestamp, flags);
    }

    /** Same as formatTimeZone. */
    public String format(final String timeZoneId) {
        return formatTimeZone(timeZoneId);
    }

    /** The zone's display name and the current time in that zone, e.g. "Central European Time, 14:05". */
    public String formatTimeZone(final String timeZoneId) {
        final TimeZone zone = TimeZone.getTimeZone(timeZoneId);
        final java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        timeFormat.setTimeZone(zone);
        return zone.getDisplayName() + ", " + timeFormat.format(clock.getCurrentTimeMillis());
    }
}
