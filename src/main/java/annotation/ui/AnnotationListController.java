/*
 * Operations a list screen exposes so a host can count, delete, fetch and select annotations and
 * switch selection mode.
 */
package annotation.ui;

import java.util.List;

public interface AnnotationListController {
    long getTotalAnnotationsCount();
    void deleteAllAnnotations();

    void setSelectionActive(boolean active);
    boolean isSelectionActive();

    List getAllAnnotationsOnList();
    List getSelectedAnnotations();
    List getAdapterAnnotations();

    void refreshAnnotations();

}
