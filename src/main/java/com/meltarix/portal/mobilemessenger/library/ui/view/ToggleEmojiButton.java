/*
 * Image button that switches between a tinted emoji icon and a tinted keyboard icon each time
 * toggle() is called, starting on the emoji icon. showingEmojiIcon is the only state: toggle flips
 * it and updateIcon maps it to a drawable. SavedEmojiState carries it through instance-state save
 * and restore, so the same icon comes back after recreation.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

/**
 * Image button that toggles between an emoji icon and a keyboard icon
 */
public class ToggleEmojiButton extends AppCompatImageButton {


    private Drawable emojiIcon;
    private Drawable keyboardIcon;
    /**
     * Starts true to match the emoji icon that initIcons sets.
     */
    boolean showingEmojiIcon = true;


    public ToggleEmojiButton(Context context) {
        super(context);
        initIcons();
    }

    public ToggleEmojiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIcons();
    }

    public ToggleEmojiButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initIcons();
    }

    private void initIcons() {
        emojiIcon = ContextCompat.getDrawable(getContext(), AppResources.DrawableRes.ic_emoji_typebox);
        keyboardIcon = ContextCompat.getDrawable(getContext(), AppResources.DrawableRes.ic_keyboard_typebox);

        // The theme attribute is used as a color resource id and resolved to a color; both icons
        // get the same tint.
        int generalTintColor = MessengerUtils.getThemeResourceId(getContext(), AppResources.Attr.generalTintColor);
        int color = ContextCompat.getColor(getContext(), generalTintColor);
        DrawableCompat.setTint(emojiIcon, color);
        DrawableCompat.setTint(keyboardIcon, color);

        setImageDrawable(emojiIcon);
    }

    public final void toggle() {
        this.showingEmojiIcon = !showingEmojiIcon;
        updateIcon();
    }

    private void updateIcon() {
        if (showingEmojiIcon) {
            setImageDrawable(emojiIcon);
        } else {
            setImageDrawable(keyboardIcon);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedEmojiState(superState, showingEmojiIcon);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedEmojiState savedState = (SavedEmojiState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        showingEmojiIcon = savedState.showingEmojiIcon;
        updateIcon();
    }

    final static class SavedEmojiState extends BaseSavedState {

        private final boolean showingEmojiIcon;

        private SavedEmojiState(Parcelable superState, boolean state) {
            super(superState);
            showingEmojiIcon = state;
        }

        /**
         * Decodes the int written by writeToParcel: 1 means the emoji icon is shown, 0 the
         * keyboard icon.
         */
        private SavedEmojiState(Parcel source) {
            super(source);
            showingEmojiIcon = source.readInt() > 0;
        }

        public static final Creator<SavedEmojiState> CREATOR = new Creator<SavedEmojiState>() {

            @Override
            public SavedEmojiState createFromParcel(Parcel source) {
                return new SavedEmojiState(source);
            }

            @Override
            public SavedEmojiState[] newArray(int size) {
                return new SavedEmojiState[size];
            }
        };

        @Override
        public final void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The flag travels as an int, matching readInt() > 0 in the parcel constructor.
            out.writeInt(showingEmojiIcon ? 1 : 0);
        }

    }

}
