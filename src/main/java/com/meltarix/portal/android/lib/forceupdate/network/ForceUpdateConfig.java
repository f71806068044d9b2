/*
 * Model of one update rule: an inclusive version range plus message details of type, title and
 * text. appliesTo accepts a version only when both bounds are non-zero, the text is non-empty and
 * the type is "soft" or "hard" in any case. equals and hashCode compare the range and each detail
 * field exactly. Because the type is compared as written, "Hard" and "hard" count as different
 * configs.
 */
package com.meltarix.portal.android.lib.forceupdate.network;

import java.util.Locale;

public final class ForceUpdateConfig {

    public int minVersion;

    public int maxVersion;

    public ConfigDetails details;

    /**
     * Requires non-null details. Once the text is non-empty, it also requires a non-null type,
     * because getType lowercases it. Example: min 100, max 200, type "Soft", text "x" applies to
     * 100, 150 and 200, but not to 201.
     */
    public final boolean appliesTo(final int appVersion) {
        boolean isFilled = maxVersion != 0 && minVersion != 0;
        if (isFilled && details.text != null) {
            isFilled = details.text.length() != 0;
        } else {
            isFilled = false;
        }
        if (isFilled) {
            isFilled = details.getType().equals("soft")
                    || details.getType().equals("hard");
        }
        return isFilled && minVersion <= appVersion && appVersion <= maxVersion;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ForceUpdateConfig that = (ForceUpdateConfig) o;

        if (minVersion != that.minVersion) {
            return false;
        }
        if (maxVersion != that.maxVersion) {
            return false;
        }
        // When both configs have null details they are equal, and when only one does they are not.
        return (details != null) ? details.equals(that.details) : (that.details == null);
    }

    @Override
    public final int hashCode() {
        int result = minVersion;
        result = 31 * result + maxVersion;
        // Null details hash to 0, matching equals, which treats two null details as equal.
        result = 31 * result + (details != null ? details.hashCode() : 0);
        return result;
    }

    public static final class ConfigDetails {

        public String type;

        public String title;

        public String text;

        public final String getType() {
            // Lowercases with the device's default locale, so the "soft" and "hard" checks depend
            // on that locale's case rules.
            return type.toLowerCase(Locale.getDefault());
        }

        @Override
        public final boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ConfigDetails that = (ConfigDetails) o;
            // Compares the raw type field, not getType(), so a difference only in case makes the
            // details unequal.
            if (type != null ? !type.equals(that.type) : that.type != null) {
                return false;
            }
            if (title != null ? !title.equals(that.title) : that.title != null) {
                return false;
            }
            return text != null ? text.equals(that.text) : that.text == null;
        }

        @Override
        public final int hashCode() {
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + (title != null ? title.hashCode() : 0);
            result = 31 * result + (text != null ? text.hashCode() : 0);
            return result;
        }
    }
}
