/*
 * Static helpers for the messenger UI: theme lookups, letter avatars, network checks, view
 * geometry, fragment chrome, file checks and snackbar styling. Themed values flow through
 * getThemedContext, getThemeColor and getThemeResourceId, which createPlaceholderDrawable (via
 * getPlaceholderColor) and styleSnackbar build on. The only mutable shared state is
 * placeholderColors, filled on first use and reused afterwards. Other methods are independent and
 * need no call order.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;
import com.amulyakhare.textdrawable.TextDrawable;
import com.google.android.material.snackbar.Snackbar;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.greenrobot.greendao.DbUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessengerUtils {
    private static final String[] supportedLanguages = new String[]{"fr", "en", "de", "es"};
    /**
     * Lazily loaded palette, read from the theme of whichever context first reaches
     * getPlaceholderColor and kept for later calls.
     */
    private static int[] placeholderColors;

    public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    @SuppressLint("RestrictedApi")
    public static Context getThemedContext(Context currentContext) {
        return new ContextThemeWrapper(currentContext, AppResources.StyleRes.MessengerTheme);
    }

    /**
     * Builds a round letter avatar sized from two dimension resources. The sentinel "UNKNOWN_USER"
     * yields a bold "?" colored by phoneId. Otherwise the first character is upper-cased ("jd"
     * shows "J") and colored by the whole initials string, so equal initials get equal colors.
     * initials must be non-null.
     */
    public static Drawable createPlaceholderDrawable(Context context, String initials, String phoneId, int widthDimension, int heightDimension) {
        Resources res = context.getResources();
        int width = res.getDimensionPixelSize(widthDimension);
        int height = res.getDimensionPixelSize(heightDimension);
        String sigle;
        if ("UNKNOWN_USER".equals(initials)) {
            int color = getPlaceholderColor(context, phoneId);
            return TextDrawable.builder().beginConfig().width(width).height(height).bold().endConfig().buildRound("?", color);
        }
        if (initials.length() > 0) {
            sigle = initials.substring(0, 1).toUpperCase();
        } else {
            sigle = initials;
        }
        int color = getPlaceholderColor(context, initials);
        return TextDrawable.builder().beginConfig().width(width).height(height).endConfig().buildRound(sigle, color);
    }

    /**
     * The hash remainder can be negative, so Math.abs keeps the index in range: a hash of -7 with
     * six colors gives -7 % 6 = -1, index 1.
     */
    private static int getPlaceholderColor(Context context, Object hashable) {
        if (placeholderColors == null) {
            try {
                placeholderColors = context.getResources().getIntArray(getThemeResourceId(context, AppResources.Attr.contactPlaceholderColor));
            } catch (RuntimeException exception) {
                exception.printStackTrace();
                placeholderColors = new int[]{-16776961, -16711681, -16711936, -65281, -65536, -256};
            }
        }
        return placeholderColors[Math.abs(hashable.hashCode() % placeholderColors.length)];
    }

    /**
     * Stricter than isNetworkConnectedOrConnecting: the active network must be connected and
     * available, and no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetwork = ((ConnectivityManager) context.getApplicationContext().getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
    }

    /**
     * Sends a default GET, reads the whole body into memory and decodes it as UTF-8 whatever
     * charset the response declares; a body that is not a JSON object raises JSONException.
     */
    public static JSONObject fetchJson(String apiUrl) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Charset", "utf-8");
        InputStream inputStream = conn.getInputStream();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DbUtils.copyAllBytes(inputStream, buffer);
            byte[] result = buffer.toByteArray();
            return new JSONObject(new String(result, "UTF-8"));
        } finally {
            // Closes the stream even when reading or parsing fails, dropping any error from close
            // so it cannot replace the original exception.
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Also true while a connection is still being set up.
     */
    public static boolean isNetworkConnectedOrConnecting(Context context) {
        NetworkInfo activeNetwork = ((ConnectivityManager) context.getApplicationContext().getSystemService("connectivity")).getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * 1.0005f counts as one; 1.002f does not.
     */
    public static boolean isScaleOne(float scale) {
        return Math.abs(scale - 1.0f) < 0.001f;
    }

    /**
     * Splits the value into blocks of four characters separated by spaces, four blocks per line.
     */
    public static String formatInGroups(String value) {
        int length = value.length();
        // Room for the text plus at most one separator per four characters, so the builder need
        // not grow.
        StringBuilder sb = new StringBuilder(length / 4 + length + length / 16 + 1);
        int i = 0;
        while (i < length) {
            int nextIndex = i + 4;
            if (nextIndex < length) {
                sb.append(value.substring(i, nextIndex));
            } else {
                sb.append(value.substring(i, length));
            }
            if (nextIndex < length) {
                // Separators go only between blocks; every fourth boundary (character 16, 32, ...)
                // takes a newline, so 20 characters give "ABCD EFGH IJKL MNOP", a line break, then
                // "QRST".
                if (nextIndex % 16 == 0) {
                    sb.append("\n");
                } else {
                    sb.append(" ");
                }
            }
            i = nextIndex;
        }
        return sb.toString();
    }

    public static int getThemeColor(Context context, int themeColorAttribute) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(themeColorAttribute, typedValue, true);
        // types 28 to 31 are literal color values
        if (typedValue.type == 30 || typedValue.type == 28 || typedValue.type == 31 || typedValue.type == 29) {
            return typedValue.data;
        }
        // Any other type is taken as a reference to a color resource, loaded through
        // ContextCompat.
        return ContextCompat.getColor(context, typedValue.resourceId);
    }

    /**
     * Resolves through the theme, following references, and returns the id of the resource
     * reached; getThemeAttributeResourceId does the same.
     */
    public static int getThemeResourceId(Context context, int themeResourceIdAttribute) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(themeResourceIdAttribute, typedValue, true);
        return typedValue.resourceId;
    }

    public static int getThemeAttributeResourceId(Context context, int themeAttributeResourceId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(themeAttributeResourceId, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * The fragment must be attached, since getContext supplies the package whose details screen is
     * opened.
     */
    public static void openAppSettings(Fragment fragment) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", fragment.getContext().getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(268468224);
        fragment.startActivity(intent);
    }

    /**
     * Always posts, so even on the main thread the action runs after the current message rather
     * than inline.
     */
    public static void runOnMainThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Uses PHONE_NUMBER when JID is null or empty.
     */
    public static String getContactIdentifier(Cursor cursor) {
        String jid = cursor.getString(cursor.getColumnIndex("JID"));
        if (TextUtils.isEmpty(jid)) {
            jid = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
        }
        return jid;
    }

    /**
     * Compares on-screen rectangles from each view's location and measured size. A null view gives
     * false, and shared edges do not count: views spanning x 0–100 and 100–200 return false.
     */
    public static boolean overlaps(View first, View second) {
        if (first == null || second == null) {
            return false;
        }
        int[] location1 = new int[2];
        int[] location2 = new int[2];
        first.getLocationOnScreen(location1);
        second.getLocationOnScreen(location2);
        Rect rect1 = new Rect(location1[0], location1[1], location1[0] + first.getMeasuredWidth(), location1[1] + first.getMeasuredHeight());
        Rect rect2 = new Rect(location2[0], location2[1], location2[0] + second.getMeasuredWidth(), location2[1] + second.getMeasuredHeight());
        return rect1.intersect(rect2);
    }

    /**
     * Null, empty or unparsable input logs an error and returns defaultColor.
     */
    public static int parseColorOrDefault(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            Logger2.error("Utils", "Color should not be null!");
            return defaultColor;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Logger2.error("Utils", "Invalid color: " + color);
            return defaultColor;
        }
    }

    /**
     * On API 24+, returns the first user locale whose language is in supportedLanguages, else the
     * first in the list; older versions or an empty list use configuration.locale.
     */
    public static Locale getPreferredLocale(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList localeList = configuration.getLocales();
            if (!localeList.isEmpty()) {
                Locale match = localeList.getFirstMatch(supportedLanguages);
                if (match != null) {
                    return match;
                }
                return localeList.get(0);
            }
        }
        return configuration.locale;
    }

    public static void setFragmentTitleRes(Fragment fragment, int titleStringRes) {
        setFragmentTitle(fragment, fragment.getString(titleStringRes));
    }

    public static void setFragmentTitle(Fragment fragment, String newTitle) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.setTitle(newTitle);
        }
    }

    /**
     * Acts only on API 21+ with an attached activity holding a toolbar with that id, else does
     * nothing; the activity must be an AppCompatActivity because of the cast.
     */
    public static void setToolbarElevation(Fragment fragment, float elevation) {
        if (Build.VERSION.SDK_INT >= 21) {
            AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
            if (activity != null) {
                Toolbar toolbar = (Toolbar) activity.findViewById(AppResources.Id.toolbar);
                if (toolbar != null) {
                    toolbar.setElevation(elevation);
                }
            }
        }
    }

    /**
     * The circle is anchored at the top-left corner with the given diameter, regardless of the
     * view's size; below API 21 nothing is clipped.
     */
    public static void setClipToCircle(View view, final int diameter) {
        if (Build.VERSION.SDK_INT >= 21) {
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public final void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, diameter, diameter);
                }
            });
            view.setClipToOutline(true);
        }
    }

    /**
     * Uses only the URI's path, so it suits file-style URIs; returns false if nothing was deleted.
     */
    public static boolean deleteFile(Uri uri) {
        return new File(uri.getPath()).delete();
    }

    /**
     * A missing file also reports length 0 and raises the same IOException.
     */
    public static void checkFileNotEmpty(File file) throws IOException {
        if (file.length() == 0) {
            file.delete();
            throw new IOException("File is empty!");
        }
    }

    /**
     * Colors come from toast attributes of the messenger theme, and the snackbar is shown here, so
     * other setup must come first.
     */
    public static void styleSnackbar(Snackbar snackbar, Context context) {
        Context snackbarContext = getThemedContext(context);
        View view = snackbar.getView();
        view.setBackgroundColor(getThemeColor(snackbarContext, AppResources.Attr.toastBackgroundColor));
        ((TextView) view.findViewById(AppResources.Id.snackbar_text)).setTextColor(getThemeColor(snackbarContext, AppResources.Attr.toastTitleColor));
        ((TextView) view.findViewById(AppResources.Id.snackbar_action)).setTextColor(getThemeColor(snackbarContext, AppResources.Attr.toastTitleColor));
        snackbar.show();
    }

    /**
     * Truncates: 0.5f gives 127. Input is not clamped; clamp01 keeps it in 0..1 so the result
     * stays 0..255.
     */
    public static int toAlphaByte(float alpha) {
        return (int) (alpha * 255.0f);
    }

    public static float clamp01(float value) {
        return value < 0.0f ? 0.0f : value > 1.0f ? 1.0f : value;
    }

    /** The JSON object that the text holds. */
    public static JSONObject parseJson(String json) throws JSONException {
        return new JSONObject(json);
    }
}
