/*
 * Shows the messenger's opt-in prompt either as a dialog or as a bottom sheet. Each method
 * configures an OptInBuilder with messenger strings, an icon and the legal link, validates it,
 * applies defaults and passes its bundle as fragment arguments. A fragment tag check makes
 * repeated calls harmless while one is already attached.
 */
package com.meltarix.portal.mobilemessenger.library.manager;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.meltarix.portal.android.optin.OptInBuilder;
import com.meltarix.portal.android.optin.OptInDialogFragment;
import com.meltarix.portal.android.optin.OptInDialogFragment2;
import com.meltarix.portal.mobilemessenger.library.R;

import javax.inject.Inject;

public final class OptInDialogLauncher implements OptInDisplay {
    public static final Companion Companion = new Companion();
    private final Context context;

    /**
     * Holds no members; the single shared instance is reachable only through the Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    @Inject
    public OptInDialogLauncher(Context context) {
        this.context = context;
    }

    /**
     * Unlike the bottom sheet, the dialog adds checkbox text and turns off dismissal. validate
     * runs before the fallback and applyDefaults after it, so any fallback value passes through
     * applyDefaults into the bundle.
     */
    @Override
    public final void showOptInDialog(FragmentManager fragmentManager) {
        // The same tag both finds an existing dialog and names the new one, so the two uses must
        // match.
        String str = "OptInDialogFragment";
        if (fragmentManager.findFragmentByTag(str) == null) {
            OptInBuilder withDismissible = new OptInBuilder().setTitleRes(R.string.msg_opt_in_dialog_title).setMessageRes(R.string.msg_opt_in_dialog_text).setIconRes(R.drawable.ic_freemessage_crash_dialog).setLinkTextRes(R.string.msg_opt_in_dialog_link_text).setLinkRes(R.string.registration_legalNoteLink).setPositiveButtonRes(R.string.msg_opt_in_dialog_button_pos).setNegativeButtonRes(R.string.msg_opt_in_dialog_button_neg).setCheckBoxTextRes(R.string.default_opt_in_dialog_checkbox).setWithDismissible(false);
            OptInDialogFragment2 build = new OptInDialogFragment2();
            withDismissible.validate();
            // Fall back to the library's default checkbox text
            if (withDismissible.layoutRes < 0 && withDismissible.footerText == null) {
                withDismissible.layoutRes = com.meltarix.portal.android.optin.R.string.default_opt_in_dialog_checkbox;
            }
            withDismissible.applyDefaults();
            build.setArguments(withDismissible.toBundle());
            build.show(fragmentManager, str);
        }
    }

    /**
     * The bottom sheet sets no checkbox or dismissal options. If the builder still carries footer
     * text, a layout resource or cancelable, only a warning is logged, and those values are still
     * written into the bundle.
     */
    @Override
    public final void showOptInBottomSheet(FragmentManager fragmentManager) {
        String str = "OptInBottomSheetFragment";
        if (fragmentManager.findFragmentByTag(str) == null) {
            OptInBuilder linkTextRes = new OptInBuilder().setTitleRes(R.string.msg_opt_in_dialog_bottom_sheet_title).setMessageRes(R.string.msg_opt_in_dialog_bottom_sheet_text).setIconRes(R.drawable.ic_freemessage_crash_dialog).setLinkTextRes(R.string.msg_opt_in_dialog_link_text).setLinkRes(R.string.registration_legalNoteLink).setPositiveButtonRes(R.string.msg_opt_in_dialog_bottom_sheet_button_pos).setNegativeButtonRes(R.string.msg_opt_in_dialog_bottom_sheet_button_neg);
            OptInDialogFragment build = new OptInDialogFragment();
            linkTextRes.validate();
            if (linkTextRes.footerText != null || linkTextRes.layoutRes >= 0 || linkTextRes.cancelable) {
                timber.log.Timber.w("By definition, bottomsheet does not have a checkbox. This value will be ignored");
            }
            linkTextRes.applyDefaults();
            build.setArguments(linkTextRes.toBundle());
            build.show(fragmentManager, str);
        }
    }
}
