// Stand-in for the https hosts the app names (the crash-report service); see the class comment.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the https hosts the app names (the crash-report service): an HTTPS proxy on
 * 127.0.0.1 that answers CONNECT, ends TLS with a certificate made for the named hosts, and passes
 * the plain requests on to the local server stand-in. With -Dhttps.proxyHost/-Dhttps.proxyPort
 * pointing here and {@link #clientSocketFactory()} trusted, the app's https requests reach the
 * stand-in's handlers.
 */
public final class TlsTunnel implements AutoCloseable {
    private static final String PASSWORD = "standin";
    private final ServerSocket serverSocket;
    private final InetSocketAddress target;
    private final SSLContext serverContext;
    private final SSLContext clientContext;

    /** Makes a certificate for the given host names (with the JDK's keytool) and starts listening. */
    public TlsTunnel(InetSocketAddress target, File workDir, String... hosts) throws Exception {
        this.target = target;
        File store = new File(workDir, "standin.p12");
        store.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : hosts) {
            san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        }
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + hosts[0], "-ext", san.toString(), "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, PASSWORD.toCharArray());
        serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(keyStore);
        clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);

        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "TlsTunnel");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** A socket factory that trusts this tunnel's certificate, for the client side. */
    public SSLSocketFactory clientSocketFactory() {
        return clientContext.getSocketFactory();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket client = serverSocket.accept();
                Thread t = new Thread(() -> serve(client), "TlsTunnel-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket raw = client) {
            String head = readHead(raw.getInputStream());
            if (!head.startsWith("CONNECT ")) {
                raw.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            raw.getOutputStream().flush();
            SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(raw, null, raw.getPort(), false);
            tls.setUseClientMode(false);
            try (Socket plain = new Socket(target.getAddress(), target.getPort())) {
                Thread up = pipe(tls.getInputStream(), plain.getOutputStream());
                pipe(plain.getInputStream(), tls.getOutputStream()).join();
                up.join(1000);
            }
        } catch (Exception e) {
            // The client went away; nothing to keep.
        }
    }

    private static Thread pipe(final InputStream in, final OutputStream out) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    out.flush();
                }
                out.close();
            } catch (IOException e) {
                // One side closed.
            }
        }, "TlsTunnel-pipe");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Reads up to the blank line that ends the CONNECT request's head. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        for (int c; matched < 4 && (c = in.read()) != -1; ) {
            head.write(c);
            matched = (c == '\r' || c == '\n') ? matched + 1 : 0;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
