package app.groups;

/**
 * A row of the groups table. membershipStatus is the user's membership as the backend sends it;
 * the counts are filled only when SyncDatabase.getGroups is asked for them.
 */
public class AnnotationGroup {
    public String id;
    public String name;
    public String description;
    public String type;
    public String createdTimestamp;
    public String membershipStatus;
    public int annotationCount;
    public int routeCount;

    public boolean isOwner() {
        return "owner".equals(membershipStatus);
    }

    /**
     * An owner is an active member too.
     */
    public boolean isActive() {
        return isOwner() || "active".equals(membershipStatus);
    }
}
