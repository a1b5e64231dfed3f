/*
 * Holds one row of the groups list: a section header when only the title is set, otherwise an
 * annotation group.
 */
package com.melletor.karttaselaincore.groups;

public class GroupListItem {
    String title;
    app.groups.AnnotationGroup group;
    public GroupListItem(String title) {
        this.title = title;
    }
    public GroupListItem(app.groups.AnnotationGroup group) {
        this.group = group;
    }
}
