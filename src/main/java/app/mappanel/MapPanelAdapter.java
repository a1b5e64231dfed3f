package app.mappanel;

import mapview.DrawTarget;

/**
 * The map as the panels on top of it (the scale bar) see it.
 */
public interface MapPanelAdapter extends DrawTarget {
}
