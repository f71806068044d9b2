/*
 * Produces sockets that, when TLS is on, run the handshake and check the server's certificate
 * against a HostnameVerifier. The check happens before the socket is handed over, or once it
 * connects. Creation is delegated to the default SSLSocketFactory or the default plain
 * SocketFactory, and without TLS the delegate's sockets are returned unwrapped. With TLS, each
 * socket is wrapped in VerifyingSocket, which forwards socket operations to the wrapped socket.
 * Sockets created already connected are verified at once in wrapSocket against the caller's host
 * name. The unconnected socket from createSocket() is verified when connect is called on it.
 */
package com.meltarix.portal.mobilemessenger.gateway.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A SocketFactory that verifies the hostname of the peer using an HostnameVerifier.
 */
public final class HostnameVerifyingSocketFactory extends SocketFactory {
    private final HostnameVerifier hostnameVerifier;

    /**
     * The source of real sockets. Streams, options and connection state all live in the sockets it
     * creates.
     */
    protected SocketFactory delegate;
    /**
     * Chooses between plain pass-through and wrapping. It must agree with the delegate chosen in
     * the constructor, since verification requires an SSLSocket.
     */
    private boolean useTls;

    /**
     * Creates a socket factory that verifies a peer against a
     * {@link HostnameVerifier}.
     * If using TLS the default {@link SSLSocketFactory} is used, otherwise a
     * default SocketFactory (which at the moment just returns regular
     * sockets).
     * @param hostnameVerifier the hostname verifier to verify a peer
     * @param useTls           {@code true} if using TLS
     */
    public HostnameVerifyingSocketFactory(HostnameVerifier hostnameVerifier, boolean useTls) {
        this.hostnameVerifier = hostnameVerifier;

        // getDefault() here is SocketFactory's static default factory for plain sockets.
        this.delegate = useTls ? SSLSocketFactory.getDefault() : getDefault();

        this.useTls = useTls;
    }


    /**
     * Returns an unconnected socket with no verification yet. For TLS the check runs later inside
     * VerifyingSocket.connect.
     */
    @Override
    public final Socket createSocket() throws IOException {
        final Socket socket = delegate.createSocket();
        return !useTls ? socket : new VerifyingSocket(socket, hostnameVerifier);
    }

    /**
     * The host string passed by the caller is what gets verified, not a name derived from the
     * resolved address.
     */
    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port), host);
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localhost, int localPort) throws IOException {

        return wrapSocket(delegate.createSocket(host, port, localhost, localPort), host);
    }

    /**
     * The name that gets verified is the one the address was created with, or its literal form when
     * it was built from a literal IP; no reverse lookup is done.
     */
    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return wrapSocket(delegate.createSocket(host, port), new InetSocketAddress(host, port).getHostString());
    }

    /**
     * Same naming rule as the two-argument InetAddress overload. The local address and port only
     * affect binding.
     */
    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrapSocket(delegate.createSocket(address, port, localAddress, localPort), new InetSocketAddress(address, port).getHostString());
    }

    /**
     * Runs the handshake right away on the already connected socket. If verification fails, the
     * socket is closed before the exception is rethrown, so a caller that gets an exception holds
     * no open connection. Without TLS the socket is returned untouched.
     */
    private Socket wrapSocket(Socket socket, String hostname) throws IOException {
        if (!useTls)
            return socket;

        VerifyingSocket verifyingSocket = new VerifyingSocket(socket, hostnameVerifier);
        try {
            verifyingSocket.verifyHostname(hostname);
        } catch (IOException e) {
            verifyingSocket.close();
            throw e;
        }

        return verifyingSocket;
    }

    /**
     * Socket that verifies the hostname (using a {@link HostnameVerifier}).
     * Depending on the hostname verifier, this should only be used with TLS connection.
     */
    static final class VerifyingSocket extends Socket {
        /**
         * The real socket. This wrapper's own Socket superclass state is never connected, so every
         * operation that matters must be forwarded here.
         */
        private final Socket delegate;
        private final HostnameVerifier verifier;
        private boolean hostnameVerified;

        VerifyingSocket(Socket delegate, HostnameVerifier verifier) {
            this.delegate = delegate;
            this.verifier = verifier;
        }

        /**
         * Connects the wrapped socket first, since the handshake needs an open connection, and
         * then verifies. A failed check throws with the connection still open, and closing it is
         * the caller's job.
         */
        @Override
        public final void connect(SocketAddress remoteAddr) throws IOException {
            this.delegate.connect(remoteAddr);
            verifyEndpoint(remoteAddr);
        }

        @Override
        public final void connect(SocketAddress remoteAddr, int timeout) throws IOException {
            this.delegate.connect(remoteAddr, timeout);
            verifyEndpoint(remoteAddr);
        }

        /**
         * Only an InetSocketAddress carries a host string to check; any other address type is
         * rejected after the connection has been made. getHostString returns the name the address
         * was created with, or the literal IP, without a reverse lookup.
         */
        private void verifyEndpoint(SocketAddress endpoint) throws IOException {
            if (endpoint instanceof InetSocketAddress) {
                final InetSocketAddress inetSocketAddress = (InetSocketAddress) endpoint;
                verifyHostname(inetSocketAddress.getHostString());
            } else {
                throw new IOException("Invalid endpoint: " + endpoint);
            }
        }

        /**
         * Requires the wrapped socket to be a connected SSLSocket. It forces client mode, blocks
         * until the handshake completes, and then asks the verifier about the session. On
         * rejection, the message names the host and, for X.509, the subject of the first peer
         * certificate, which is the server's own.
         */
        void verifyHostname(String hostname) throws IOException {
            if (!(this.delegate instanceof SSLSocket)) {
                throw new IOException("Cannot verify a non-SSL connection");
            }

            final SSLSocket socket = (SSLSocket) this.delegate;
            // Client mode must be set before the handshake, because it cannot be changed
            // afterwards.
            socket.setUseClientMode(true);
            socket.startHandshake();

            SSLSession session = socket.getSession();
            if (this.verifier.verify(hostname, session)) {
                this.hostnameVerified = true;
            } else {
                this.hostnameVerified = false;
                Certificate cert = session.getPeerCertificates()[0];
                String message = "Hostname " + hostname + " could not be verified";
                if (cert instanceof X509Certificate) {
                    X509Certificate x509Certificate = (X509Certificate) cert;
                    message += " with certificate " + x509Certificate.getSubjectDN().getName();
                }

                throw new IOException(message);
            }
        }

        /**
         * Binding is forwarded so the local address applies to the socket that actually connects.
         */
        @Override
        public final void bind(SocketAddress localAddr) throws IOException {
            this.delegate.bind(localAddr);
        }

        @Override
        public final InetAddress getInetAddress() {
            return this.delegate.getInetAddress();
        }

        @Override
        public final InetAddress getLocalAddress() {
            return this.delegate.getLocalAddress();
        }

        @Override
        public final int getPort() {
            return this.delegate.getPort();
        }

        @Override
        public final int getLocalPort() {
            return this.delegate.getLocalPort();
        }

        @Override
        public final SocketAddress getRemoteSocketAddress() {
            return this.delegate.getRemoteSocketAddress();
        }

        @Override
        public final SocketAddress getLocalSocketAddress() {
            return this.delegate.getLocalSocketAddress();
        }

        @Override
        public final SocketChannel getChannel() {
            return this.delegate.getChannel();
        }

        /**
         * Streams come straight from the wrapped socket, so for TLS it does the encryption of
         * reads and writes.
         */
        @Override
        public final InputStream getInputStream() throws IOException {
            return this.delegate.getInputStream();
        }

        @Override
        public final OutputStream getOutputStream() throws IOException {
            return this.delegate.getOutputStream();
        }

        @Override
        public final void setTcpNoDelay(boolean on) throws SocketException {
            this.delegate.setTcpNoDelay(on);
        }

        @Override
        public final boolean getTcpNoDelay() throws SocketException {
            return this.delegate.getTcpNoDelay();
        }

        @Override
        public final void setSoLinger(boolean on, int timeout) throws SocketException {
            this.delegate.setSoLinger(on, timeout);
        }

        @Override
        public final int getSoLinger() throws SocketException {
            return this.delegate.getSoLinger();
        }

        @Override
        public final void sendUrgentData(int value) throws IOException {
            this.delegate.sendUrgentData(value);
        }

        @Override
        public final void setOOBInline(boolean on) throws SocketException {
            this.delegate.setOOBInline(on);
        }

        @Override
        public final boolean getOOBInline() throws SocketException {
            return this.delegate.getOOBInline();
        }

        /**
         * synchronized mirrors Socket's own declarations. It locks this wrapper, not the wrapped
         * socket.
         */
        @Override
        public final synchronized void setSoTimeout(int timeout) throws SocketException {
            this.delegate.setSoTimeout(timeout);
        }

        @Override
        public final synchronized int getSoTimeout() throws SocketException {
            return this.delegate.getSoTimeout();
        }

        @Override
        public final synchronized void setSendBufferSize(int size) throws SocketException {
            this.delegate.setSendBufferSize(size);
        }

        @Override
        public final synchronized int getSendBufferSize() throws SocketException {
            return this.delegate.getSendBufferSize();
        }

        @Override
        public final synchronized void setReceiveBufferSize(int size) throws SocketException {
            this.delegate.setReceiveBufferSize(size);
        }

        @Override
        public final synchronized int getReceiveBufferSize() throws SocketException {
            return this.delegate.getReceiveBufferSize();
        }

        @Override
        public final void setKeepAlive(boolean keepAlive) throws SocketException {
            this.delegate.setKeepAlive(keepAlive);
        }

        @Override
        public final boolean getKeepAlive() throws SocketException {
            return this.delegate.getKeepAlive();
        }

        @Override
        public final void setTrafficClass(int value) throws SocketException {
            this.delegate.setTrafficClass(value);
        }

        @Override
        public final int getTrafficClass() throws SocketException {
            return this.delegate.getTrafficClass();
        }

        @Override
        public final void setReuseAddress(boolean on) throws SocketException {
            this.delegate.setReuseAddress(on);
        }

        @Override
        public final boolean getReuseAddress() throws SocketException {
            return this.delegate.getReuseAddress();
        }

        /**
         * Closing the wrapper closes the wrapped socket, which is how wrapSocket releases a
         * connection that failed verification.
         */
        @Override
        public final synchronized void close() throws IOException {
            this.delegate.close();
        }

        @Override
        public final void shutdownInput() throws IOException {
            this.delegate.shutdownInput();
        }

        @Override
        public final void shutdownOutput() throws IOException {
            this.delegate.shutdownOutput();
        }

        /**
         * Shows the wrapped socket's addresses in logs instead of the unconnected wrapper's.
         */
        @Override
        public final String toString() {
            return this.delegate.toString();
        }

        /**
         * State queries also read the wrapped socket, because the wrapper itself is never bound or
         * connected.
         */
        @Override
        public final boolean isConnected() {
            return this.delegate.isConnected();
        }

        @Override
        public final boolean isBound() {
            return this.delegate.isBound();
        }

        @Override
        public final boolean isClosed() {
            return this.delegate.isClosed();
        }

        @Override
        public final boolean isInputShutdown() {
            return this.delegate.isInputShutdown();
        }

        @Override
        public final boolean isOutputShutdown() {
            return this.delegate.isOutputShutdown();
        }

        @Override
        public final void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
            this.delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
        }
    }
}
