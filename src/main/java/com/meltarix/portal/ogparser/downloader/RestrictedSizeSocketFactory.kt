/*
 * Supplies TLS sockets that enforce a size limit. A TLS context is built once from the platform's
 * default X509 trust manager. Every socket its delegate factory creates is wrapped in a
 * RestrictedSizeSSLSocket with the same limit. Cipher suite queries go straight to the delegate.
 */
package com.meltarix.portal.ogparser.downloader

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.util.Arrays

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class RestrictedSizeSocketFactory : SSLSocketFactory() {
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes (2 MiB). The product is computed as an Int, which it fits,
     * and then widened to Long.
     */
    private val maxSizeBytes:Long = 2*1024*1024
    private var delegate: SSLSocketFactory
    private var trustManager: X509TrustManager

    init {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default trusted certificate
        // authorities.
        trustManagerFactory.init(null as KeyStore?)
        val trustManagers = trustManagerFactory.getTrustManagers()
        // Construction fails with IllegalStateException unless the platform returns exactly one
        // trust manager and it is an X509TrustManager.
        if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
            throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
        }
        trustManager = trustManagers[0] as X509TrustManager
        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers mean no client certificate is offered. A null SecureRandom lets the
        // context use its default source.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        delegate = sslContext.socketFactory
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    /**
     * This overload layers TLS over an existing connected socket, and autoClose decides whether
     * closing the TLS socket also closes that socket. Like every overload, it casts the delegate's
     * result to SSLSocket, so any other socket type throws ClassCastException.
     */
    override fun createSocket(socket: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        val delegated = delegate.createSocket(socket, host, port, autoClose)
        return RestrictedSizeSSLSocket(maxSizeBytes, delegated as SSLSocket)
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    override fun createSocket(host: String?, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        return RestrictedSizeSSLSocket(maxSizeBytes, socket as SSLSocket)
    }

    override fun createSocket(host: String?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        val socket = delegate.createSocket(host, port, localAddress, localPort)
        return RestrictedSizeSSLSocket(maxSizeBytes, socket as SSLSocket)
    }

    override fun createSocket(address: InetAddress?, port: Int): Socket {
        val socket = delegate.createSocket(address, port)
        return RestrictedSizeSSLSocket(maxSizeBytes, socket as SSLSocket)
    }

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        val socket = delegate.createSocket(address, port, localAddress, localPort)
        return RestrictedSizeSSLSocket(maxSizeBytes, socket as SSLSocket)
    }
}
