/*
 * A no-argument Kotlin function object that, when invoked, turns on redirect following for one
 * URLConnection if it is an HTTP connection, and then returns Unit. Connections of other types are
 * left as they are.
 */
package com.meltarix.portal.ogparser.downloader;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

final class RedirectEnabler extends Lambda implements Function0 {

   final URLConnection connection;

   @Override
   public Object invoke() {
      URLConnection localConnectin = this.connection;
      if (localConnectin instanceof HttpURLConnection) {
         HttpURLConnection connection = (HttpURLConnection)this.connection;
         connection.setInstanceFollowRedirects(true);
         // setFollowRedirects is static, so this also sets the default for HTTP connections
         // created later in the same JVM.
         HttpURLConnection.setFollowRedirects(true);
      } else if (localConnectin instanceof HttpsURLConnection) {
         HttpsURLConnection connection = (HttpsURLConnection)this.connection;
         connection.setInstanceFollowRedirects(true);
         HttpsURLConnection.setFollowRedirects(true);
      }

      return Unit.INSTANCE;
   }

   RedirectEnabler(URLConnection connection) {
      // Arity 0 matches Function0's single no-argument invoke.
      super(0);
      this.connection = connection;
   }
}
