/*
 * Shows a country picker list in three parts: the countries flagged preferred, then one separator
 * row, then all other countries, each part in the order of the given list. The constructor splits
 * the list once into two groups. getItemViewType, getItemCount and onBindViewHolder then map
 * adapter positions onto this layout by comparing against the size of the preferred group. Tapping
 * a country row passes its Country to the selection listener, if one is set.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.data.Country;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.CountryPickerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for country list
 */

public final class CountryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null, in which case onCountryClicked ignores taps.
     */
    final CountryPickerFragment.CountrySelectionListener listener;
    private final List<Country> preferredCountries;
    /**
     * Format string applied to dial codes that lack a leading plus sign.
     */
    private final String phoneFormat;

    private final List<Country> otherCountries;
    private final LayoutInflater inflater;

    public CountryListAdapter(Context context,
            LayoutInflater inflater,
            List<Country> countries,
            CountryPickerFragment.CountrySelectionListener listener) {
        this.inflater = inflater;
        this.preferredCountries = new ArrayList<>();
        this.otherCountries = new ArrayList<>();
        splitCountries(countries);

        this.listener = listener;
        this.phoneFormat = context.getString(
                AppResources.StringRes.msg_registrationcountry_phone_format);
    }

    /**
     * Fills both groups in one pass and keeps input order within each. The lists are filled only
     * here, so positions derived from their sizes stay fixed for the adapter's lifetime.
     */
    private void splitCountries(List<Country> countries) {
        for (Country country : countries) {
            if (country.preferred) {
                preferredCountries.add(country);
            } else {
                otherCountries.add(country);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The separator sits right after the preferred group. With 3 preferred countries it is
        // position 3, and with none it is position 0, the first row.
        if (position == preferredCountries.size()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // The extra one counts the separator row, so 3 preferred and 200 other countries give 204
        // rows.
        return preferredCountries.size() + otherCountries.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CountryViewHolder countryViewHolder = (CountryViewHolder) holder;
        // The separator row gets no data bound and shows only its own layout.
        if (getItemViewType(position) != 1) {
            final Country country;
            if (position < preferredCountries.size()) {
                country = preferredCountries.get(position);
            } else if (position > preferredCountries.size()) {
                // Subtracting the preferred count and one more skips the preferred group and the
                // separator. With 3 preferred countries, position 4 maps to otherCountries index
                // 0.
                country = otherCountries.get(position - preferredCountries.size() - 1);
            } else {
                country = null;
            }

            countryViewHolder.icon.setImageResource(country.getIconRes());
            countryViewHolder.name.setText(country.getName());
            String dialCode = country.dialCode;
            TextView codeView = countryViewHolder.dialCodeView;
            // Empty or null dial codes show as a dash, codes that already start with a plus sign
            // are shown as given, and all others go through the phone format string.
            if (TextUtils.isEmpty(dialCode)) {
                codeView.setText("-");
            } else if (dialCode.startsWith("+")) {
                codeView.setText(dialCode);
            } else {
                codeView.setText(String.format(phoneFormat, dialCode));
            }

            // The click listener is replaced on every bind, so a recycled row reports the country
            // it currently shows.
            countryViewHolder.itemView
                    .setOnClickListener(v -> CountryListAdapter.this.onCountryClicked(country, v));
        }
    }

    private void onCountryClicked(Country country, View v) {
        if (listener != null) {
            listener.onSelectCountry(country);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a country row and 1 is the separator row; both are wrapped in
        // CountryViewHolder.
        if (viewType == 0) {
            View view = inflater.inflate(AppResources.Layout2.row_country, parent, false);
            return new CountryViewHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(AppResources.Layout2.row_country_other, parent, false);
            return new CountryViewHolder(view);
        } else {
            throw new IllegalArgumentException("Invalid view type: " + viewType);
        }
    }

    public static final class CountryViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;
        TextView dialCodeView;

        CountryViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(AppResources.Id.country_icon);
            name = (TextView) itemView.findViewById(AppResources.Id.country_name);
            dialCodeView = (TextView) itemView.findViewById(AppResources.Id.country_code);
        }

    }
}
