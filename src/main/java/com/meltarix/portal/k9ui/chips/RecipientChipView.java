package com.meltarix.portal.k9ui.chips;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.AvatarLoader;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import javax.inject.Inject;

/**
 * Avatar view for a single {@link Recipient}.
 */
@SuppressLint("ViewConstructor")
public class RecipientChipView extends LinearLayout {

    @Inject
    public AvatarLoader imageLoader;

    private Recipient recipient;

    private View removeButton;

    /**
     * View for a single recipient that shows user avatar and name.
     * @param context {@link Context}
     * @param recipient {@link Recipient}
     */
    RecipientChipView(Context context, Recipient recipient) {
        super(context);
        this.recipient = recipient;
        // Injection has to run before imageLoader is used below, otherwise the field is still
        // null.
        MessengerLibrary.INSTANCE.getComponent().injectRecipientChipView(this);
        View.inflate(getContext(), AppResources.Layout2.view_recipient_chip, this);
        // Recipients without a jid fall back to their phone number as the avatar key.
        String id = this.recipient.jid != null ? this.recipient.jid : this.recipient.phoneNumber;
        ImageView recipientImage = findViewById(AppResources.Id.recipient_image);

        imageLoader.loadUserPictureWith(id, recipientImage, AppResources.Dimen.chip_height,
                requestCreator -> requestCreator.error(AppResources.DrawableRes.ic_single_chat));

        TextView recipientName = findViewById(AppResources.Id.recipient_name);
        recipientName.setText(this.recipient.name);

        removeButton = findViewById(AppResources.Id.recipient_remove);
        // The button follows the recipient's stored flag, so a recipient restored as selected
        // shows its remove button at once.
        removeButton.setVisibility(this.recipient.isSelected() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets item to be selected. The remove button is shown only while the item is selected.
     * @param selected {@code true} if selected, {@code false} if unselected.
     */
    @Override
    public void setSelected(boolean selected) {
        // Selection lives in the Recipient rather than the view, so it travels through the parcel
        // on save and restore.
        recipient.setSelected(selected);
        removeButton.setVisibility(recipient.isSelected() ? View.VISIBLE : View.GONE);
    }

    /**
     * @return Tells whether the chip is currently selected or no.
     */
    @Override
    public boolean isSelected() {
        return recipient.isSelected();
    }

    /**
     * Public method that returns the recipient associated with this chip view.
     * @return Recipient {@link Recipient}.
     */
    public Recipient getRecipient() {
        return recipient;
    }

    /**
     * Define properties for recipient. The class defines name, image, jid and phone number.
     */
    public static final class Recipient implements Parcelable {
        public final String name;
        public final String image;
        public final String jid;
        public final String phoneNumber;
        private boolean selected;

        /**
         * Public constructor for a new recipient.
         * @param name Name of the contact.
         * @param image Image of thumbnail of the contact.
         * @param jid JID of the contact.
         * @param phoneNumber PhoneNumber of the contact.
         */
        public Recipient(String name, String image, String jid, String phoneNumber) {
            this.name = name;
            this.image = image;
            this.jid = jid;
            this.phoneNumber = phoneNumber;
        }

        /**
         * Fields are read in the same order writeToParcel writes them; changing one order without
         * the other shifts every field.
         */
        private Recipient(Parcel p) {
            name = p.readString();
            image = p.readString();
            jid = p.readString();
            phoneNumber = p.readString();
            // Any positive int counts as selected; writeToParcel only ever writes 1 or 0.
            selected = p.readInt() > 0;
        }

        /**
         * @return boolean value indicating whether this particular recipient is selected or not.
         */
        public boolean isSelected() {
            return selected;
        }

        /**
         * @param selected the boolean value indicates whether this particular recipient is selected or not.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(image);
            dest.writeString(jid);
            dest.writeString(phoneNumber);
            dest.writeInt(selected ? 1 : 0);
        }

        /**
         * Equality uses name, image, jid and phoneNumber only, so a chip matches its recipient
         * whether or not it is selected.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Recipient recipient = (Recipient) o;
            // name must be non-null here and in hashCode; the other three fields may be null.
            if (!name.equals(recipient.name)) {
                return false;
            }
            if (image != null ? !image.equals(recipient.image) : recipient.image != null) {
                return false;
            }
            if (jid != null ? !jid.equals(recipient.jid) : recipient.jid != null) {
                return false;
            }
            return phoneNumber != null ? phoneNumber.equals(recipient.phoneNumber) : recipient.phoneNumber == null;
        }

        @Override
        public int hashCode() {
            // Built from the same four fields as equals, leaving out selected, so equal recipients
            // always hash alike.
            int result = name.hashCode();
            result = 31 * result + (image != null ? image.hashCode() : 0);
            result = 31 * result + (jid != null ? jid.hashCode() : 0);
            result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Recipient{" +
                    "name='" + name + '\'' +
                    ", image='" + image + '\'' +
                    ", jid='" + jid + '\'' +
                    ", phoneNumber='" + phoneNumber + '\'' +
                    ", selected=" + selected +
                    '}';
        }

        public static final Parcelable.Creator<Recipient> CREATOR = new Parcelable.Creator<Recipient>() {
            @Override
            public Recipient createFromParcel(Parcel p) {
                return new Recipient(p);
            }

            @Override
            public Recipient[] newArray(int size) {
                return new Recipient[size];
            }
        };
    }
}
