/*
 * Declares the contract for turning a URL into a DownloaderResponse. It also holds a shared
 * Companion singleton with the accepted page content types, and UrlDownloader falls back to the
 * first of these when a server sends none.
 */
package com.meltarix.portal.ogparser.downloader;

import java.io.IOException;

public interface Downloader {

   public static final Companion COMPANION = Companion.$$INSTANCE;

   DownloaderResponse download(String url) throws IOException;

   public static final class Companion {

      static final Companion $$INSTANCE;
      private static final String[] DEFAULT_CONTENT_TYPES;

      private Companion() {
      }

      /**
       * Returns the same array on every call, so a change made to it is seen by every caller,
       * including UrlDownloader's fallback.
       */
      public final String[] getDEFAULT_CONTENT_TYPES() {
         return DEFAULT_CONTENT_TYPES;
      }

      static {
         Companion companion = new Companion();
         $$INSTANCE = companion;
         DEFAULT_CONTENT_TYPES = new String[]{"text/html", "application/xhtml+xml"};
      }
   }
}
