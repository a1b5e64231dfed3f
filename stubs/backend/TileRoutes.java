package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in tile server under /tiles/ (outside PREFIX): each tile /tiles/{map}/{z}/{x}/{y}.png is a
 * plain generated 256 px PNG, one solid colour per zoom level with a one-pixel grid line along its
 * top and left edges, so adjoining tiles show their borders.
 * <p>
 * The map's web tile layer (OfflineWebTileLayer) fetches with SSL on, so 0.7.4 turns an http://
 * template into https://: the layer list's url_template names the https host (StorageServer),
 * which serves these routes too.
 */
final class TileRoutes {

    static final int TILE_SIZE = 256;

    private TileRoutes() {
    }

    static void register() {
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
