package app.map2;

/**
 * Simple listener for point selection events (cancel and move).
 */
public interface PointSelectionListener {
    /**
     * Coordinates are plain floats from the caller, and no unit is fixed here.
     */
    void onPointMoved(float x, float y);
    void onCancel();
}
