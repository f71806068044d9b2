/*
 * IOException subtype that callers can catch separately; it can be built empty, with a message, or
 * with a cause.
 */
package com.meltarix.portal.mobilemessenger.gateway;

import java.io.IOException;

public final class GatewayException extends IOException {
   public GatewayException() {
   }

   public GatewayException(String message) {
      super(message);
   }

   public GatewayException(Throwable cause) {
      super(cause);
   }
}
