package com.meltarix.portal.android.lib.tracking.crash.breadcrumb;

/**
 * Levels of a breadcrumb record, as the crash reporter reads them from a record's version.
 */
public final class BreadcrumbLevel {
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int CRITICAL = 4;

    private BreadcrumbLevel() {
    }
}
