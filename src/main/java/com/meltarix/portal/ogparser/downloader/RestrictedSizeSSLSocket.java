/*
 * Wraps an existing SSLSocket so that the bytes read from it are capped. The overridden socket and
 * TLS methods pass straight to the wrapped socket, while getInputStream returns that socket's
 * stream run through a LimitedSource. Writes, the handshake, session state and socket options
 * therefore all act on the wrapped socket. The cap counts application bytes, since an SSLSocket
 * input stream yields data after TLS decryption.
 */
package com.meltarix.portal.ogparser.downloader;

import okio.Okio;
import okio.Source;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public final class RestrictedSizeSSLSocket extends SSLSocket {

   /**
    * Byte cap applied to each stream that getInputStream returns.
    */
   private final long socketDataLimit;
   /**
    * The socket that does the real connecting and TLS work; the delegating methods below forward
    * to it.
    */
   private final SSLSocket wrappedSSLSocket;

   /**
    * Does not connect or configure the wrapped socket; it is used in whatever state it is handed
    * over.
    */
   public RestrictedSizeSSLSocket(long socketDataLimit, SSLSocket wrappedSSLSocket) {
      super();
      this.socketDataLimit = socketDataLimit;
      this.wrappedSSLSocket = wrappedSSLSocket;
   }

   public final long getSocketDataLimit() {
      return this.socketDataLimit;
   }

   /**
    * Gives direct access to the wrapped socket; reading from that socket's own input stream does
    * not go through the cap.
    */
   public final SSLSocket getWrappedSSLSocket() {
      return this.wrappedSSLSocket;
   }

   /**
    * Session creation, client mode and client-auth flags are settings of the wrapped socket, so
    * they shape the handshakes that it performs.
    */
   public void setEnableSessionCreation(boolean flag) {
      this.wrappedSSLSocket.setEnableSessionCreation(flag);
   }

   public boolean getNeedClientAuth() {
      return this.wrappedSSLSocket.getNeedClientAuth();
   }

   /**
    * Cipher suite and protocol lists are read from and written to the wrapped socket, so the
    * values seen here are the ones its handshake uses.
    */
   public String[] getEnabledCipherSuites() {
      return this.wrappedSSLSocket.getEnabledCipherSuites();
   }

   /**
    * Listeners are registered on the wrapped socket, which fires them when its handshake
    * completes, so the event reports that socket rather than this wrapper.
    */
   public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
      this.wrappedSSLSocket.addHandshakeCompletedListener(listener);
   }

   public void setNeedClientAuth(boolean flag) {
      this.wrappedSSLSocket.setNeedClientAuth(flag);
   }

   public String[] getSupportedCipherSuites() {
      return this.wrappedSSLSocket.getSupportedCipherSuites();
   }

   public void setWantClientAuth(boolean flag) {
      this.wrappedSSLSocket.setWantClientAuth(flag);
   }

   public String[] getSupportedProtocols() {
      return this.wrappedSSLSocket.getSupportedProtocols();
   }

   /**
    * Runs the TLS handshake on the wrapped socket; if it has not run yet, the first read through
    * getInputStream also triggers it there.
    */
   public void startHandshake() throws IOException {
      this.wrappedSSLSocket.startHandshake();
   }

   /**
    * Session data, including peer certificates, comes from the wrapped socket's handshake.
    */
   public SSLSession getSession() {
      return this.wrappedSSLSocket.getSession();
   }

   public void setUseClientMode(boolean flag) {
      this.wrappedSSLSocket.setUseClientMode(flag);
   }

   public void setEnabledProtocols(String[] protocols) {
      this.wrappedSSLSocket.setEnabledProtocols(protocols);
   }

   public void setEnabledCipherSuites(String[] suites) {
      this.wrappedSSLSocket.setEnabledCipherSuites(suites);
   }

   public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
      this.wrappedSSLSocket.removeHandshakeCompletedListener(listener);
   }

   public boolean getUseClientMode() {
      return this.wrappedSSLSocket.getUseClientMode();
   }

   public boolean getEnableSessionCreation() {
      return this.wrappedSSLSocket.getEnableSessionCreation();
   }

   public String[] getEnabledProtocols() {
      return this.wrappedSSLSocket.getEnabledProtocols();
   }

   public boolean getWantClientAuth() {
      return this.wrappedSSLSocket.getWantClientAuth();
   }

   /**
    * SSLParameters are read and written as a whole on the wrapped socket and cover the same
    * settings as the individual setters above.
    */
   public SSLParameters getSSLParameters() {
      return this.wrappedSSLSocket.getSSLParameters();
   }

   public void setSSLParameters(SSLParameters parameters) {
      this.wrappedSSLSocket.setSSLParameters(parameters);
   }

   public SSLSession getHandshakeSession() {
      return this.wrappedSSLSocket.getHandshakeSession();
   }

   /**
    * Socket options from here on are forwarded unchanged, and none of them alters the read cap.
    */
   public void setReuseAddress(boolean on) throws SocketException {
      this.wrappedSSLSocket.setReuseAddress(on);
   }

   public boolean isInputShutdown() {
      return this.wrappedSSLSocket.isInputShutdown();
   }

   /**
    * Connecting acts on the wrapped socket, so isConnected and the address and port getters report
    * that socket's state.
    */
   public void connect(SocketAddress endpoint) throws IOException {
      this.wrappedSSLSocket.connect(endpoint);
   }

   public void connect(SocketAddress endpoint, int timeout) throws IOException {
      this.wrappedSSLSocket.connect(endpoint, timeout);
   }

   public void setKeepAlive(boolean on) throws SocketException {
      this.wrappedSSLSocket.setKeepAlive(on);
   }

   public int getPort() {
      return this.wrappedSSLSocket.getPort();
   }

   public void setSoLinger(boolean on, int linger) throws SocketException {
      this.wrappedSSLSocket.setSoLinger(on, linger);
   }

   public int getSoLinger() throws SocketException {
      return this.wrappedSSLSocket.getSoLinger();
   }

   public void setTrafficClass(int trafficClass) throws SocketException {
      this.wrappedSSLSocket.setTrafficClass(trafficClass);
   }

   public void shutdownInput() throws IOException {
      this.wrappedSSLSocket.shutdownInput();
   }

   /**
    * Closing the wrapper closes the wrapped socket, and with it any stream returned by
    * getInputStream.
    */
   public void close() throws IOException {
      this.wrappedSSLSocket.close();
   }

   public boolean isClosed() {
      return this.wrappedSSLSocket.isClosed();
   }

   /**
    * The read timeout is set on the wrapped socket, so it also governs reads through the capped
    * stream.
    */
   public void setSoTimeout(int timeout) throws SocketException {
      this.wrappedSSLSocket.setSoTimeout(timeout);
   }

   /**
    * Prints as the wrapped socket, so log output does not show the wrapper.
    */
   public String toString() {
      return this.wrappedSSLSocket.toString();
   }

   public int getSendBufferSize() throws SocketException {
      return this.wrappedSSLSocket.getSendBufferSize();
   }

   public boolean isBound() {
      return this.wrappedSSLSocket.isBound();
   }

   public SocketAddress getLocalSocketAddress() {
      return this.wrappedSSLSocket.getLocalSocketAddress();
   }

   public int getReceiveBufferSize() throws SocketException {
      return this.wrappedSSLSocket.getReceiveBufferSize();
   }

   public void sendUrgentData(int data) throws IOException {
      this.wrappedSSLSocket.sendUrgentData(data);
   }

   public boolean getKeepAlive() throws SocketException {
      return this.wrappedSSLSocket.getKeepAlive();
   }

   public boolean getTcpNoDelay() throws SocketException {
      return this.wrappedSSLSocket.getTcpNoDelay();
   }

   public int getLocalPort() {
      return this.wrappedSSLSocket.getLocalPort();
   }

   public void setSendBufferSize(int size) throws SocketException {
      this.wrappedSSLSocket.setSendBufferSize(size);
   }

   public SocketAddress getRemoteSocketAddress() {
      return this.wrappedSSLSocket.getRemoteSocketAddress();
   }

   public void setReceiveBufferSize(int size) throws SocketException {
      this.wrappedSSLSocket.setReceiveBufferSize(size);
   }

   public int getTrafficClass() throws SocketException {
      return this.wrappedSSLSocket.getTrafficClass();
   }

   public int getSoTimeout() throws SocketException {
      return this.wrappedSSLSocket.getSoTimeout();
   }

   public boolean isConnected() {
      return this.wrappedSSLSocket.isConnected();
   }

   public void setOOBInline(boolean on) throws SocketException {
      this.wrappedSSLSocket.setOOBInline(on);
   }

   public void setTcpNoDelay(boolean on) throws SocketException {
      this.wrappedSSLSocket.setTcpNoDelay(on);
   }

   public boolean getOOBInline() throws SocketException {
      return this.wrappedSSLSocket.getOOBInline();
   }

   /**
    * Each call builds a new LimitedSource whose count starts at zero, so the cap applies to each
    * returned stream separately.
    */
   public InputStream getInputStream() throws IOException {
      // The okio buffer reads ahead in chunks, so the limit exception can arrive before the caller
      // has itself consumed socketDataLimit bytes.
      Source input = Okio.source(this.wrappedSSLSocket.getInputStream());
      // Reading fails once more than socketDataLimit bytes came through the socket.
      InputStream stream = Okio.buffer(new LimitedSource(input, this.socketDataLimit)).inputStream();
      return stream;
   }

   public boolean getReuseAddress() throws SocketException {
      return this.wrappedSSLSocket.getReuseAddress();
   }

   public InetAddress getLocalAddress() {
      return this.wrappedSSLSocket.getLocalAddress();
   }

   public boolean isOutputShutdown() {
      return this.wrappedSSLSocket.isOutputShutdown();
   }

   public SocketChannel getChannel() {
      return this.wrappedSSLSocket.getChannel();
   }

   public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
      this.wrappedSSLSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
   }

   public InetAddress getInetAddress() {
      return this.wrappedSSLSocket.getInetAddress();
   }

   public void bind(SocketAddress bindpoint) throws IOException {
      this.wrappedSSLSocket.bind(bindpoint);
   }

   /**
    * Writes are not counted; only input is capped.
    */
   public OutputStream getOutputStream() throws IOException {
      return this.wrappedSSLSocket.getOutputStream();
   }

   public void shutdownOutput() throws IOException {
      this.wrappedSSLSocket.shutdownOutput();
   }
}
