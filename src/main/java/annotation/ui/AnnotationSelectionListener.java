/*
 * Callbacks from the annotation list to its host: row taps, filter changes and selection changes.
 */
package annotation.ui;

public interface AnnotationSelectionListener {
    void onAnnotationSelected(String id);
    void onFilterChanged(String searchFilter);
    void onSelectionChanged();
}
