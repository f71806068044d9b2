/*
 * A SocketFactory whose createSocket overloads each return a RestrictedSizeSocket carrying the
 * same fixed read limit. Any client built on this factory therefore gets capped input streams.
 */
package com.meltarix.portal.ogparser.downloader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public final class RestrictedSizeSocketFactory2 extends SocketFactory {

   private final long socketDataLimit;

   public RestrictedSizeSocketFactory2() {
      // 2 MiB per socket
      this.socketDataLimit = 2097152L;
   }

   /**
    * Connects at once through the matching RestrictedSizeSocket constructor, which leaves
    * resolving the host name to Socket.
    */
   public Socket createSocket(String host, int port) throws IOException {
      return new RestrictedSizeSocket(this.socketDataLimit, host, port);
   }

   public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
      return new RestrictedSizeSocket(this.socketDataLimit, host, port, localHost, localPort);
   }

   public Socket createSocket(InetAddress host, int port) throws IOException {
      return new RestrictedSizeSocket(this.socketDataLimit, host, port);
   }

   public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      return new RestrictedSizeSocket(this.socketDataLimit, address, port, localAddress, localPort);
   }

   /**
    * Returns an unconnected socket for callers that configure and connect it themselves.
    */
   public Socket createSocket() {
      return new RestrictedSizeSocket(this.socketDataLimit);
   }
}
