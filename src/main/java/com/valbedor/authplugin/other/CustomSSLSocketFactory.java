/*
 * Apache HttpClient SSL socket factory whose sockets come from a separately initialised SSLContext
 * rather than from the superclass's keystore-based setup. Layered sockets are checked with the
 * inherited hostname verifier before being returned, and any failure in construction or socket
 * creation is rethrown unchanged without checked-exception declarations.
 */
package com.valbedor.authplugin.other;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CustomSSLSocketFactory extends SSLSocketFactory
{
    SSLContext sslContext;

    public CustomSSLSocketFactory(KeyStore keystore) throws GeneralSecurityException {
        super(keystore);
        try {
            // The keystore goes only to the superclass; this context is given null key managers
            // and random source, so the platform defaults are used.
            sslContext = SSLContext.getInstance("SSL");
            // default trust managers verify the server certificate chain
            sslContext.init(null, null, null);
        }
        catch (Throwable e) {
            throw sneakyRethrow(e);
        }
    }
    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) {
        try {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
            // verify throws when the certificate does not match host, so a mismatched socket is
            // never returned.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }
        catch (Throwable e) {
            throw sneakyRethrow(e);
        }
    }
    @Override
    public Socket createSocket() {
        try {
            return sslContext.getSocketFactory().createSocket();
        }
        catch (Throwable e) {
            throw sneakyRethrow(e);
        }
    }
    /**
     * The cast to the type parameter is erased at runtime, so checked exceptions escape
     * undeclared; the RuntimeException return type only lets callers write throw, and the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T{
        throw (T)t;
    }

}
