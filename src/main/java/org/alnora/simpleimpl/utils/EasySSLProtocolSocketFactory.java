/*
 * Gives commons-httpclient SSL sockets from one lazily built TLS context whose only trust manager
 * is SelfSignedTrustManager. Every createSocket variant asks getSSLContext first, so the context
 * is made on the first socket and reused after. The nested trust manager wraps the JVM's default
 * X509 trust manager and departs from it only for server chains of one certificate; client checks
 * and accepted issuers go straight to the default.
 */
package org.alnora.simpleimpl.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * SSL sockets for commons-httpclient that also accept self-signed server certificates: a chain
 * of a single certificate is accepted while it is within its validity dates, any longer chain is
 * checked by the JVM's default trust store.
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    /**
     * Null until the first getSSLContext call; read and written only inside that synchronized
     * method.
     */
    private SSLContext sslContext;

    private synchronized SSLContext getSSLContext() throws IOException {
        if (sslContext == null) {
            try {
                // The field is set only after init succeeds, so a failed init leaves it null and
                // the next socket tries again.
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; a null SecureRandom
                // selects the default source.
                context.init(null, new TrustManager[] { new SelfSignedTrustManager() }, null);
                sslContext = context;
            } catch (GeneralSecurityException e) {
                // The createSocket signatures allow only IOException, so the security failure is
                // wrapped with its cause attached.
                IOException ioe = new IOException("could not initialise SSL: " + e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
        }
        return sslContext;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException {
        return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    /**
     * A connection timeout of 0 means none.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException, UnknownHostException {
        // Null params count as no timeout, and 0 takes the plain path without a connect timeout.
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        // An unconnected socket is needed so connect can take the timeout; it is bound to the
        // local address first. With a timeout of 5000, connect waits up to 5 seconds for the TCP
        // connection, and the TLS handshake follows on first use.
        Socket socket = getSSLContext().getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return getSSLContext().getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        // Layers TLS over an already connected socket; with autoClose the underlying socket closes
        // together with the SSL one.
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    private static class SelfSignedTrustManager implements X509TrustManager {
        private final X509TrustManager standard;

        SelfSignedTrustManager() throws GeneralSecurityException {
            // Initialising with a null KeyStore makes the factory use the JVM's default trust
            // store.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            // The loop does not stop at a match, so the last X509TrustManager listed is kept.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                }
            }
            // Without a default manager there would be nothing to check chains of two or more
            // certificates, or client chains.
            if (found == null) {
                throw new GeneralSecurityException("no default X509 trust manager");
            }
            standard = found;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            standard.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // For a one-certificate chain only the dates are checked: checkValidity throws
            // CertificateExpiredException or CertificateNotYetValidException. A null chain or one
            // of length two or more goes to the default manager.
            if (chain != null && chain.length == 1) {
                chain[0].checkValidity();
            } else {
                standard.checkServerTrusted(chain, authType);
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            return standard.getAcceptedIssuers();
        }
    }
}
