package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in tile server under /tiles/ and /v1/wmts (outside PREFIX): each tile
 * /tiles/{map}/{z}/{x}/{y}.png or /v1/wmts?...&TileMatrix={z}&TileRow={y}&TileCol={x}... is a
 * plain generated 256 px PNG, one solid colour per zoom level with a one-pixel grid line along its
 * top and left edges, so adjoining tiles show their borders.
 * <p>
 * The map's web tile layer (OfflineWebTileLayer) fetches with SSL on, so 0.7.4 turns an http://
 * template into https://. The tiles are therefore also served over TLS on a port of their own
 * (the backend's port + 1, named by the layer list's url_template), with a self-signed certificate for
 * 127.0.0.1 made once per JVM by the JDK's keytool; that key store becomes the JVM's trust store,
 * as the stand-in only runs in tests.
 */
final class TileRoutes {

    static final int TILE_SIZE = 256;
    private static final String STORE_PASSWORD = "standin";

    private static File keyStore;
    private static HttpsServer httpsServer;

    private TileRoutes() {
    }

    /** httpsPort: the TLS server's port, 0 for any free one. */
    static void register(int httpsPort) {
        BackendServer.routeAt("GET", "/tiles/{map}/{z}/{x}/{y}", call -> {
            int z;
            try {
                z = Integer.parseInt(call.pathParam("z"));
                Integer.parseInt(call.pathParam("x"));
                Integer.parseInt(call.pathParam("y").replaceFirst("\\.png$", ""));
            } catch (NumberFormatException e) {
                call.error(400, "BadRequest");
                return;
            }
            call.reply(200, "image/png", tile(z));
        });
        // MapSource's WMTS address for maps without a url_template: the zoom is TileMatrix.
        BackendServer.routeAt("GET", "/v1/wmts", call -> {
            int z;
            try {
                z = Integer.parseInt(call.query("TileMatrix"));
            } catch (NumberFormatException e) {
                call.error(400, "BadRequest");
                return;
            }
            call.reply(200, "image/png", tile(z));
        });
        try {
            httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            httpsServer.createContext("/", BackendServer::dispatch);
            httpsServer.start();
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("The TLS tile server did not start", e);
        }
    }

    static void stop() {
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
        }
    }

    /** Port of the TLS tile server. */
    static int httpsPort() {
        return httpsServer.getAddress().getPort();
    }

    private static synchronized SSLContext sslContext()
            throws IOException, GeneralSecurityException, InterruptedException {
        if (keyStore == null) {
            File file = File.createTempFile("standin-tiles", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "tiles", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            keyStore = file;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The PNG of a tile at zoom z. */
    static byte[] tile(int z) throws IOException {
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
        int fill = zoomColour(z);
        int grid = 0x808080;
        for (int y = 0; y < TILE_SIZE; y++) {
            for (int x = 0; x < TILE_SIZE; x++) {
                image.setRGB(x, y, x == 0 || y == 0 ? grid : fill);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A light colour that changes with the zoom level and repeats every 8 levels. */
    static int zoomColour(int z) {
        int i = Math.floorMod(z, 8);
        int r = 0xc0 + ((i & 1) != 0 ? 0x30 : 0);
        int g = 0xc0 + ((i & 2) != 0 ? 0x30 : 0);
        int b = 0xc0 + ((i & 4) != 0 ? 0x30 : 0);
        return (r << 16) | (g << 8) | b;
    }
}
