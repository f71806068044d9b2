/*
 * Describes a selectable country by dial code and code, with a flag for preferred entries. It also
 * carries a name and icon resource that are set after construction. Two comparators order
 * preferred countries first or sort by code.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class Country {

    /**
     * The JSON key is dial_code; the other fields use their Java names.
     */
    @SerializedName("dial_code")
    public final String dialCode;

    public final String code;

    public final boolean preferred;

    /**
     * Set after construction, unlike the final fields.
     */
    private String name;

    private int iconRes;

    /**
     * Puts preferred countries first and treats two entries with the same flag as equal, so a
     * chained or stable sort keeps their order.
     */
    public static final Comparator<Country> BY_PREFERRED =
            (country, country1) -> country.preferred == country1.preferred ? 0 : (country.preferred ? -1 : 1);

    public static final Comparator<Country> BY_CODE_ALPHABETICAL =
            (country, country1) -> country.code.compareTo(country1.code);

    public Country(String dialCode, String code, boolean preferred) {
        this.dialCode = dialCode;
        this.code = code;
        this.preferred = preferred;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

}
