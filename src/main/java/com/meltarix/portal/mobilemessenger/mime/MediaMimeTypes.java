/*
 * Classifies MIME type strings into media categories and maps ChatMessage.FileMediaType,
 * optionally with XFile.FileType, back to MIME strings. The predicates compare by exact,
 * case-sensitive, null-safe equality against shared public static fields, so null or "image/JPEG"
 * matches nothing. JPEG and PNG both count as images, but images map back only to JPEG. A PNG
 * therefore comes back as image/jpeg after fileMediaTypeOf then mimeTypeFor.
 */
package com.meltarix.portal.mobilemessenger.mime;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;

import kotlin.jvm.internal.Intrinsics;

public final class MediaMimeTypes {
   /**
    * These fields are public and not final; every method below reads their current values, so
    * reassigning one changes all results.
    */
   public static String imageJpegMime = "image/jpeg";
   public static String imagePngMime = "image/png";
   public static String mp4Mime = "video/mp4";
   public static String octetStreamMime = "application/octet-stream";
   public static String imageGifMime = "image/gif";
   public static final MediaMimeTypes.Marker marker = new MediaMimeTypes.Marker((byte)0);

   public static final class Marker {
      private Marker() {
      }

      /**
       * Its byte argument is ignored; it only delegates to the private constructor.
       */
      public Marker(byte unused) {
         this();
      }
   }

   static {
      // Static initializers run in textual order, so this block runs after the field initializers
      // and stores the same values again.
      String jpeg = "image/jpeg";
      imageJpegMime = jpeg;
      String png = "image/png";
      imagePngMime = png;
      String mp4 = "video/mp4";
      mp4Mime = mp4;
      String octetStream = "application/octet-stream";
      octetStreamMime = octetStream;
      String gif = "image/gif";
      imageGifMime = gif;
   }

   public static boolean isImage(String mimeType) {
      boolean result;
      // areEqual treats two nulls as equal and null against a string as unequal, so a null
      // mimeType yields false.
      if(!Intrinsics.areEqual(mimeType, imageJpegMime) && !Intrinsics.areEqual(mimeType, imagePngMime)) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public static boolean isVideo(String mimeType) {
      return Intrinsics.areEqual(mimeType, mp4Mime);
   }

   public static boolean isGif(String mimeType) {
      return Intrinsics.areEqual(mimeType, imageGifMime);
   }

   public static boolean isSupportedMedia(String mimeType) {
      boolean result;
      // GIF counts as supported here, yet fileMediaTypeOf returns UNKNOWN for image/gif.
      if(!Intrinsics.areEqual(mimeType, imageJpegMime) && !Intrinsics.areEqual(mimeType, mp4Mime) && !Intrinsics.areEqual(mimeType, imageGifMime) && !Intrinsics.areEqual(mimeType, imagePngMime)) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public static ChatMessage.FileMediaType fileMediaTypeOf(String mimeType) {
      ChatMessage.FileMediaType mediaType;
      // "image/png" gives IMAGE, "video/mp4" gives VIDEO, and anything else, including null and
      // GIF, gives UNKNOWN.
      if(!Intrinsics.areEqual(mimeType, imageJpegMime) && !Intrinsics.areEqual(mimeType, imagePngMime)) {
         if(Intrinsics.areEqual(mimeType, mp4Mime)) {
            mediaType = ChatMessage.FileMediaType.VIDEO;
         } else {
            mediaType = ChatMessage.FileMediaType.UNKNOWN;
         }
      } else {
         mediaType = ChatMessage.FileMediaType.IMAGE;
      }

      return mediaType;
   }

   public static String mimeTypeFor(ChatMessage.FileMediaType fileMediaType) {
      Intrinsics.checkParameterIsNotNull(fileMediaType, "fileMediaType");
      String mimeType;
      // Any value other than IMAGE or VIDEO falls back to application/octet-stream.
      if(fileMediaType == ChatMessage.FileMediaType.IMAGE) {
         mimeType = imageJpegMime;
      } else if(fileMediaType == ChatMessage.FileMediaType.VIDEO) {
         mimeType = mp4Mime;
      } else {
         mimeType = octetStreamMime;
      }

      return mimeType;
   }

   public static String mimeTypeForFile(ChatMessage.FileMediaType fileMediaType, XFile.FileType fileType) {
      Intrinsics.checkParameterIsNotNull(fileMediaType, "fileMediaType");
      // This check throws before the switch can be reached with a null fileType.
      Intrinsics.checkParameterIsNotNull(fileType, "fileType");
      String mimeType;
      if(fileMediaType == ChatMessage.FileMediaType.IMAGE) {
         switch(fileType) {
         case THUMBNAIL:
            mimeType = imageJpegMime;
            break;
         case ORIGINAL:
            mimeType = imageJpegMime;
            break;
         default:
            mimeType = octetStreamMime;
         }
      } else if(fileMediaType == ChatMessage.FileMediaType.VIDEO) {
         // video thumbnails are stored as JPEG images
         switch(fileType) {
         case THUMBNAIL:
            mimeType = imageJpegMime;
            break;
         case ORIGINAL:
            mimeType = mp4Mime;
            break;
         default:
            mimeType = octetStreamMime;
         }
      } else {
         mimeType = octetStreamMime;
      }

      return mimeType;
   }
}
