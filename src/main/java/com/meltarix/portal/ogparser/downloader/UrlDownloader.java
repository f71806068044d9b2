/*
 * Opens a URLConnection for the given address, enables redirects, and reads the content type and
 * final URL. It returns these together with the open body stream.
 */
package com.meltarix.portal.ogparser.downloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class UrlDownloader implements Downloader {

   public DownloaderResponse download(String url) throws IOException {
      URLConnection connection = (new URL(url)).openConnection();
      // Runs before getContentType, which opens the connection, so the redirect setting applies to
      // this request.
      new RedirectEnabler(connection).invoke();
      String contentType = connection.getContentType();
      // Read once connected, so it is the URL reached after any redirects.
      String finalUrl = connection.getURL().toString();
      // When the header is missing, the content type falls back to the first default type,
      // text/html.
      if(contentType == null) {
         contentType = Downloader.COMPANION.getDEFAULT_CONTENT_TYPES()[0];
      }

      InputStream inputStream = connection.getInputStream();
      return new DownloaderResponse(finalUrl, contentType, inputStream);
   }
}
