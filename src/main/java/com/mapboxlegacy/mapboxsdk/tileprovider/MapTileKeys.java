package com.mapboxlegacy.mapboxsdk.tileprovider;

import android.graphics.Rect;

/**
 * Quad keys of tiles, which the app's tile caches and offline maps are keyed by: one digit 0-3
 * for each zoom level, x adding 1 and y adding 2, so that a parent's key begins its children's.
 */
public class MapTileKeys {

    public static String getTileQuadKey(int x, int y, int z) {
        StringBuilder quadKey = new StringBuilder();
        for (int i = z; i > 0; i--) {
            int digit = 0;
            int mask = 1 << (i - 1);
            if ((x & mask) != 0) {
                digit += 1;
            }
            if ((y & mask) != 0) {
                digit += 2;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }

    /**
     * The key of the tile's ancestor levelsUp zoom levels above it.
     */
    public static String getParentTileQuadKey(MapTile tile, int levelsUp) {
        String quadKey = getTileQuadKey(tile.getX(), tile.getY(), tile.getZ());
        return quadKey.substring(0, quadKey.length() - levelsUp);
    }

    /**
     * The part of the ancestor's bitmap, parentSize pixels wide, that the tile covers. At two
     * levels up a 256 px parent holds 4 x 4 tiles of 64 px.
     */
    public static Rect getTileRectWithinParentTile(MapTile tile, String parentQuadKey, int parentSize) {
        int span = 1 << (tile.getZ() - parentQuadKey.length());
        int size = parentSize / span;
        int left = (tile.getX() % span) * size;
        int top = (tile.getY() % span) * size;
        return new Rect(left, top, left + size, top + size);
    }
}
