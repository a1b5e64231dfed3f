/*
 * Map view events: show, hide, icon scale via setZoomLevel, confirm, dismiss and visibility, plus
 * the inherited dialog listener callbacks.
 */
package app.map2;

/**
 * Callback interface for map view events.
 */
public interface MapViewCallback extends com.melletor.karttaselaincore.utils.MessageDialogFragment.DialogListener {
    void onShow();
    void onHide();
    void setZoomLevel(float pinIconScale);
    void onConfirm();
    void onDismiss();
    void setVisible(boolean b);
}
