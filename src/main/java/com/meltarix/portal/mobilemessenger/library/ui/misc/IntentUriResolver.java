/*
 * Describes how the app reads attachment URIs, thumbnail URIs, a file name and an attachment count
 * from a returned Intent. It also defines FileAttachment, a Parcelable pairing one URI with its
 * ChatMessage media type, so attachments can travel inside Intents or Bundles.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;

public interface IntentUriResolver {

    Uri[] getUris(final Intent intent, final Context context);

    Uri[] getThumbnailUris(final Intent data, final Context context);

    String getFileName(final Intent intent);

    int getAttachmentCount(final Intent data, final Context context);


    final class FileAttachment implements Parcelable {

        private final Uri fileUri;
        private final ChatMessage.FileMediaType fileMediaType;

        public FileAttachment(final Uri fileUri, final ChatMessage.FileMediaType fileMediaType) {
            this.fileUri = fileUri;
            this.fileMediaType = fileMediaType;
        }

        /**
         * Fields are read in the order writeToParcel writes them, URI first and then the integer
         * media type; changing one side without the other corrupts the data.
         */
        FileAttachment(final Parcel in) {
            this.fileUri = in.readParcelable(Uri.class.getClassLoader());
            this.fileMediaType = ChatMessage.FileMediaType.fromInteger(in.readInt());
        }

        public Uri getFileUri() {
            return fileUri;
        }

        public ChatMessage.FileMediaType getFileType() {
            return fileMediaType;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(fileUri, 0);
            // The media type is stored as getValue() and restored through fromInteger. A null
            // fileMediaType makes this call throw a NullPointerException.
            dest.writeInt(fileMediaType.getValue());
        }

        /**
         * Each element is cast directly. A non-FileAttachment element throws ClassCastException,
         * null elements stay null, and a null array throws NullPointerException.
         */
        public static FileAttachment[] fromParcelableArray(final Parcelable[] parcelArray) {
            final FileAttachment[] result = new FileAttachment[parcelArray.length];

            for (int i = 0; i < parcelArray.length; i++) {
                result[i] = (FileAttachment) parcelArray[i];
            }

            return result;
        }

        /**
         * Parcel uses this creator to rebuild single instances and typed arrays when
         * unmarshalling.
         */
        public static Parcelable.Creator<FileAttachment> CREATOR = new Parcelable.Creator<FileAttachment>() {
            @Override
            public FileAttachment[] newArray(int size) {
                return new FileAttachment[size];
            }

            @Override
            public FileAttachment createFromParcel(Parcel in) {
                return new FileAttachment(in);
            }
        };

    }

}
