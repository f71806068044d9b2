/*
 * Reads the app's version name, version code and server domain string resource through the given
 * Context, falling back to fixed values when the package lookup fails.
 */
package com.meltarix.portal.mobilemessenger.library.preferences;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meltarix.portal.mobilemessenger.library.AppResources;

public final class AppInfo {
    public final Context context;

    public AppInfo(final Context context) {
        this.context = context;
    }

    /**
     * Looks up this app's own package; gives "ERROR" if the package manager cannot find it.
     */
    public final String getVersionName() {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            return "ERROR";
        }
    }

    public final String getServerDomain() {
        return context.getString(AppResources.StringRes.server_domain);
    }

    /**
     * Gives -1 when the lookup fails; PushRegistrationStore compares this value against the
     * version stored with the registration id.
     */
    public final int getVersionCode() {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
