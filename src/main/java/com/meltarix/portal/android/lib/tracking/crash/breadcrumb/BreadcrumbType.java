package com.meltarix.portal.android.lib.tracking.crash.breadcrumb;

/**
 * Types of a breadcrumb record, as the crash reporter reads them from a record's size.
 */
public final class BreadcrumbType {
    public static final int DEFAULT = 0;
    public static final int HTTP = 1;
    public static final int NAVIGATION = 2;
    public static final int USER = 3;

    private BreadcrumbType() {
    }
}
