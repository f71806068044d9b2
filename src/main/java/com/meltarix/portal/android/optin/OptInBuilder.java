package com.meltarix.portal.android.optin;

import android.os.Bundle;

/**
 * Builder to create new opt in requests
 */
public final class OptInBuilder {
    /**
     * Every resource id field uses -1 for "unset"; validate and applyDefaults treat any negative
     * value as missing.
     */
    private int iconRes = -1;
    private String positiveButtonText;
    private String negativeButtonText;
    private int positiveButtonRes = -1;
    private int negativeButtonRes = -1;
    private int linkTextRes = -1;
    private String linkText;
    private String linkAddress;
    public String footerText;
    public int layoutRes = -1;
    private String messageText;
    private String titleText;
    private int messageRes = -1;
    private int titleRes = -1;
    private int linkRes = -1;
    /**
     * A dialog is dismissible unless turned off; cancelable starts as false.
     */
    public boolean dismissible = true;
    public boolean cancelable;

    /**
     * Sets the icon of the dialog from its id.
     *
     * @param drawableRes Icon Id.
     * @return This OptInBuilder instance
     */
    public OptInBuilder setIconRes(int drawableRes) {
        iconRes = drawableRes;
        return this;
    }
    /**
     * Sets the title from a string resource id.
     *
     * @param titleRes Title res Id.
     * @return This OptInBuilder instance
     * @throws IllegalArgumentException If the title was already set as a string
     */
    public OptInBuilder setTitleRes(int titleRes) {
        // The resource and string forms of one text exclude each other; once the string is set,
        // setting the resource throws instead of being ignored.
        if(titleText != null)
            throw new IllegalArgumentException("Setting Title as resource when it was already set as string");
        this.titleRes = titleRes;
        return this;
    }
    /**
     * Sets the message from a string resource id.
     *
     * @param messageRes Message res Id.
     * @return This OptInBuilder instance
     * @throws IllegalArgumentException If the message was already set as a string
     */
    public OptInBuilder setMessageRes(int messageRes) {
        if(messageText != null)
            throw new IllegalArgumentException("Setting Message as resource when it was already set as string");
        this.messageRes = messageRes;
        return this;
    }
    /**
     * Sets the text for the link view from a string resource id.
     *
     * @param linkTextRes Text res Id of the web link.
     * @return This OptInBuilder instance
     * @throws IllegalArgumentException If the link text was already set as a string.
     */
    public OptInBuilder setLinkTextRes(int linkTextRes) {
        if(linkText != null)
            throw new IllegalArgumentException("Setting Link Text as resource when it was already set as string");
        this.linkTextRes = linkTextRes;
        return this;
    }
    /**
     * Sets the address for the link view from a string resource id.
     *
     * @param linkRes Link res Id of the web link.
     * @return This OptInBuilder instance
     * @throws IllegalArgumentException If the link address was already set as a string.
     */
    public OptInBuilder setLinkRes(int linkRes) {
        if(linkAddress != null)
            throw new IllegalArgumentException("Setting Link as resource when it was already set as string");
        this.linkRes = linkRes;
        return this;
    }
    /**
     * Sets the text for the positive button from a string resource id.
     *
     * @param positiveButtonRes Text res Id for the positive button.
     * @return This OptInBuilder instance
     * @throws IllegalArgumentException If the positive button text was already set as a string.
     */
    public OptInBuilder setPositiveButtonRes(int positiveButtonRes) {
        if(positiveButtonText != null)
            throw new IllegalArgumentException("Setting Positive Button text as resource when it was already set as string");
        this.positiveButtonRes = positiveButtonRes;
        return this;
    }
    /**
     * Sets the text for the negative button from a string resource id.
     *
     * @param negativeButtonRes Text res Id for the negative button.
     * @return This OptInBuilder instance
     * @throws IllegalArgumentException If the negative button text was already set as a string.
     */
    public OptInBuilder setNegativeButtonRes(int negativeButtonRes) {
        if(negativeButtonText != null)
            throw new IllegalArgumentException("Setting Negative Button text as resource when it was already set as string");
        this.negativeButtonRes = negativeButtonRes;
        return this;
    }

    /**
     * Sets the checkbox text from a string resource id; a dialog with one shows a checkbox.
     */
    public OptInBuilder setCheckBoxTextRes(int checkBoxTextRes) {
        this.layoutRes = checkBoxTextRes;
        return this;
    }

    public OptInBuilder setWithDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    /**
     * Checks if all compulsory values are available.
     * These values are listed as follows:
     * <ul>
     * <li>{@code #titleRes} or {@code #titleText}</li>
     * <li>{@code #messageRes} or {@code #messageText}</li>
     * <li>{@code #linkText} or {@code #linkTextRes}</li>
     * <li>{@code #linkAddress} or {@code #linkRes}</li>
     * <li>{@code #iconRes}</li>
     * </ul>
     *
     * @throws IllegalArgumentException If one or more of the compulsory values were not set.
     */
    public final void validate() {
        // Checks run in this order, so with several values missing the title error is the one
        // thrown.
        if (titleRes < 0 && titleText == null)
            throw new IllegalArgumentException("A title for the OptIn Dialog is compulsory");
        if (messageRes < 0 && messageText == null)
            throw new IllegalArgumentException("A text for the OptIn Dialog is compulsory");
        if (linkTextRes < 0 && linkText == null)
            throw new IllegalArgumentException("A link text for the OptIn Dialog is compulsory");
        if (linkRes < 0 && linkAddress == null)
            throw new IllegalArgumentException("A link Address for the OptIn Dialog is compulsory");
        if (iconRes < 0)
            throw new IllegalArgumentException("A DrawableRes for the OptIn Dialog is compulsory");
    }

    /**
     * Applies default button texts if they were not set.
     *
     * @see R.string#default_opt_in_button_neg
     * @see R.string#default_opt_in_button_pos
     */
    public final void applyDefaults() {
        // Call after the button setters: only a button with neither an id nor a text gets the
        // default resource.
        if (positiveButtonRes < 0 && positiveButtonText == null)
            positiveButtonRes = R.string.default_opt_in_button_pos;
        if (negativeButtonRes < 0 && negativeButtonText == null)
            negativeButtonRes = R.string.default_opt_in_button_neg;
    }

    /**
     * Packs the values of this OptInBuilder into a Bundle under the KEY_OPT_IN_DATA_PARCELABLE key.
     *
     * @return A Bundle holding the opt in data.
     */
    public final Bundle toBundle() {
        // Capacity 1 because exactly one entry is stored; readers must use the same key string.
        Bundle res = new Bundle(1);
        // Arguments are positional and several neighbouring ones share a type, so a swapped order
        // still compiles but fills the wrong fields.
        res.putParcelable("KEY_OPT_IN_DATA_PARCELABLE", new OptInData(titleRes, titleText, messageRes, messageText
                , iconRes, linkTextRes, linkText
                , linkRes, linkAddress, layoutRes, footerText, cancelable, positiveButtonRes, positiveButtonText
                , negativeButtonRes, negativeButtonText, dismissible));
        return res;
    }
}
