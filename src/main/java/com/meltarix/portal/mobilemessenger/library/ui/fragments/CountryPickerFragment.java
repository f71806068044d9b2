/*
 * Shows a scrollable list of countries, reports the tapped one to an optional listener and then
 * pops this fragment from the back stack. The list comes from a Base64 string resource that is
 * decoded to JSON and parsed with Gson. It is then sorted and given localized names and flag
 * drawables. The toolbar title comes from the "dialog_title" argument, so the fragment must be
 * created with arguments holding that int.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltarix.portal.mobilemessenger.gateway.net.PhoneNumberFormatter;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.data.Country;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.CountryListAdapter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Country list read from a bundled Base64 resource. Selecting a country or pressing close both end
 * with getParentFragmentManager().popBackStack().
 */
public final class CountryPickerFragment extends androidx.fragment.app.Fragment {

    /**
     * Optional: when null, picking a country only closes the picker.
     */
    CountrySelectionListener countrySelectionListener;

    @Inject public InputMethodManager inputMethodManager;

    // creation: injects the dependencies
    @Override public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MessengerLibrary.INSTANCE.getComponent().inject(this);
    }

    // inflates the country picker layout
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_country_picker, container, false);
    }

    // view created: sets up the country list and the toolbar
    @Override public final void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // initialize the list
        final RecyclerView list = (RecyclerView) view.findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setHasFixedSize(true);
        // The country list is loaded and localized synchronously while the view is built.
        CountryListAdapter cla = new CountryListAdapter(getActivity(), LayoutInflater.from(getActivity()), loadCountries(),
                this::onCountrySelected);
        list.setAdapter(cla);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // getArguments() must be non-null and hold "dialog_title" as a string resource id.
        toolbar.setTitle(getArguments().getInt("dialog_title"));
        Drawable closeDrawable = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_close);
        toolbar.setNavigationIcon(DrawableUtils.tint(closeDrawable, MessengerUtils.getThemeColor(getContext(), R.attr.navigationBarTintColor)));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // Hides any open soft keyboard for this window when the picker appears.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void onCountrySelected(Country country) {

        if (countrySelectionListener != null) {
            countrySelectionListener.onSelectCountry(country);
        }
        getParentFragmentManager().popBackStack();
    }

    private void onNavigationClick(View v) {

        getParentFragmentManager().popBackStack();
    }

    private List<Country> loadCountries() {
        String json = readCountriesJson(getActivity());
        Type countriesType = new com.google.gson.reflect.TypeToken<List<Country>>() {

        }.getType();
        List<Country> countries = new com.google.gson.Gson().fromJson(json, countriesType);

        // Collections.sort is stable, so sorting by code first and then by preference orders
        // countries by preference, with ties kept in code order.
        Collections.sort(countries, Country.BY_CODE_ALPHABETICAL);
        Collections.sort(countries, Country.BY_PREFERRED);

        for (Country country : countries) {
            String code = country.code;
            String displayName = country.getName();

            // A country whose code maps to a locale gets that country's name in the device
            // language; otherwise, or when that name is empty, the name from the JSON stays.
            Locale defaultLocale = Locale.getDefault();
            Locale localByCountry = PhoneNumberFormatter.findLocaleByCountry(code);
            if (localByCountry != null) {
                String localeDisplayName = localByCountry.getDisplayCountry(defaultLocale);
                if (!TextUtils.isEmpty(localeDisplayName)) {
                    displayName = localeDisplayName;
                }
            }

            country.setName(displayName);

            // Flag drawables are looked up by name, so code "FR" gives flag_fr; a missing drawable
            // makes getIdentifier() return 0.
            String iconName = "flag_" + country.code.toLowerCase(Locale.ROOT);
            int iconRes = getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
            country.setIconRes(iconRes);
        }

        return countries;
    }

    private static String readCountriesJson(Context context) {
        String encoded = context.getResources().getString(R.string.countries_code);
        byte[] data = Base64.decode(encoded, Base64.DEFAULT);
        // Falls back to an empty JSON array, and so an empty list, if UTF-8 decoding is
        // unavailable.
        String text = "[]";
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return text;
    }

    /**
     * Receives the tapped country just before the picker pops itself.
     */
    public interface CountrySelectionListener {
        void onSelectCountry(Country country);
    }
}
