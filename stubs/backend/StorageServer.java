package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The https host that the sync upload and download URLs and the tile template point at: the app
 * opens them over https, so it serves https on 127.0.0.1 (a free port) with the backend's routes. Its
 * certificate, for IP 127.0.0.1, is made once per JVM with the JDK's keytool; start() makes
 * HttpsURLConnection trust it, as a device would with the server's CA installed.
 */
final class StorageServer {

    private static final char[] PASSWORD = "standin".toCharArray();

    private static SSLContext serverContext;
    private static HttpsServer server;

    private StorageServer() {
    }

    static synchronized void start() throws IOException {
        stop();
        try {
            if (serverContext == null) {
                makeCertificate();
            }
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("No certificate for the storage host", e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", BackendServer::dispatch);
        // Each exchange on its own thread: a download whose client stopped reading (SyncDataDownloader
        // leaves one when the local database changes meanwhile) holds up only its own.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "storage-exchange");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * Stops outside the lock, which the exchanges it waits for take in url(). Closing a connection
     * whose client stopped reading waits for its stalled write: that stop goes on in the background.
     */
    static void stop() {
        HttpsServer running;
        synchronized (StorageServer.class) {
            running = server;
            server = null;
        }
        if (running != null) {
            Thread stopping = new Thread(() -> running.stop(0), "storage-stop");
            stopping.setDaemon(true);
            stopping.start();
            try {
                stopping.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The storage host's URL of a path. */
    static synchronized String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void makeCertificate() throws IOException, GeneralSecurityException, InterruptedException {
        // One certificate for the whole JVM, as each Robolectric sandbox loads this class afresh
        // while the JVM's TLS trust is shared.
        String made = System.getProperty("javax.net.ssl.trustStore");
        Path file = made != null ? Path.of(made) : Files.createTempDirectory("backend-storage").resolve("storage.p12");
        if (made == null) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "storage", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        // The map's tile layer opens its own TLS connections: the JVM's trust store is this
        // one, set before any trust manager is made.
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("storage", keys.getCertificate("storage"));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        SSLContext.setDefault(clientContext);
    }
}
