/*
 * A plain Socket subclass that caps how many bytes can be read from it. Its constructors mirror
 * the standard Socket ones with a leading limit, and getInputStream wraps the socket's own stream
 * in a LimitedSource. RestrictedSizeSocketFactory2 creates these sockets with a fixed limit.
 */
package com.meltarix.portal.ogparser.downloader;

import okio.Okio;
import okio.Source;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

public final class RestrictedSizeSocket extends Socket {

   private final long socketDataLimit;

   /**
    * Leaves the socket unconnected for the caller to connect later; the limit takes effect from
    * the first getInputStream call.
    */
   public RestrictedSizeSocket(long socketDataLimit) {
      this.socketDataLimit = socketDataLimit;
   }

   public RestrictedSizeSocket(long socketDataLimit, String host, int port) throws IOException {
      // The Socket constructor connects to host and port before the limit is assigned; no data is
      // read until getInputStream wraps the stream.
      super(host, port);
      this.socketDataLimit = socketDataLimit;
   }

   public RestrictedSizeSocket(long socketDataLimit, String host, int port, InetAddress localHost, int localPort) throws IOException {
      super(host, port, localHost, localPort);
      this.socketDataLimit = socketDataLimit;
   }

   public RestrictedSizeSocket(long socketDataLimit, InetAddress address, int port) throws IOException {
      super(address, port);
      this.socketDataLimit = socketDataLimit;
   }

   public RestrictedSizeSocket(long socketDataLimit, InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      super(address, port, localAddress, localPort);
      this.socketDataLimit = socketDataLimit;
   }

   public InputStream getInputStream() throws IOException {
      // A new LimitedSource is made on each call, so each returned stream counts from zero.
      Source input = Okio.source(super.getInputStream());
      // Reading fails once more than socketDataLimit bytes came through the socket.
      InputStream stream = Okio.buffer(new LimitedSource(input, this.socketDataLimit)).inputStream();
      return stream;
   }
}
