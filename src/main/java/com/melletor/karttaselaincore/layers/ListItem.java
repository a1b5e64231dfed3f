/*
 * Holds one row of a map list, either a map or a text row, tagged by ItemType so LayerListAdapter
 * picks its layout.
 */
package com.melletor.karttaselaincore.layers;

import app.core.MapSource;

public class ListItem {
    public ItemType type;
    public String text;
    public MapSource map;

    public enum ItemType {Map, SectionTitle, GroupDescription }
    public ListItem(String text, ItemType type) {
        this.type = type;
        this.text = text;
    }
    public ListItem(MapSource map) {
        this.type = ItemType.Map;
        this.map = map;
    }
}
