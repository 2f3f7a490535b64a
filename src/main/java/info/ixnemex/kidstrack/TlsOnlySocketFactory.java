/*
 * Wraps the platform's default SSLSocketFactory. Every createSocket overload delegates to it and
 * passes the socket through tlsOnly, which narrows the enabled protocols to those whose names
 * begin with "TLS". Cipher suite queries pass straight through unchanged.
 */
package info.ixnemex.kidstrack;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Hands each call on to the platform's default factory and leaves only the TLS protocols enabled
 * on every socket that it returns.
 */
public class TlsOnlySocketFactory extends SSLSocketFactory {
    /**
     * The default factory is fetched once per instance and shared by all five createSocket
     * overloads.
     */
    private final SSLSocketFactory mFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return tlsOnly(mFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return tlsOnly(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return tlsOnly(mFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return tlsOnly(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return tlsOnly(mFactory.createSocket(address, port, localAddress, localPort));
    }

    private static Socket tlsOnly(Socket socket) {
        // A socket that is not an SSLSocket is returned untouched, since it has no protocol list
        // to narrow.
        if (socket instanceof SSLSocket) {
            List<String> protocols = new ArrayList<>();
            for (String protocol : ((SSLSocket) socket).getEnabledProtocols()) {
                // Only the currently enabled list is filtered, so protocols can be removed but
                // never added; for example, enabled {SSLv3, TLSv1, TLSv1.2} becomes {TLSv1,
                // TLSv1.2}.
                if (protocol.startsWith("TLS")) {
                    protocols.add(protocol);
                }
            }
            ((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
