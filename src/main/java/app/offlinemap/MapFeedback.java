/*
 * Holds one map feedback report with its location, text and optional contact and harvest fields.
 * The feedback type is set only through the constructor and read with getFeedbackType. The class
 * is Serializable, so a report can be passed around whole.
 */
package app.offlinemap;

import java.io.Serializable;

public class MapFeedback implements Serializable {
    public Double lat;
    public Double lon;
    public String target;
    public String reason;
    public String description;
    public String mapId;
    public long createdAt;
    public String contactEmail;
    public String contactPhone;
    public Integer harvestAmount;
    public String id;
    public String status;
    public String contactName;

    /**
     * The MML name is also the database default that migration gives to older feedback rows.
     */
    public enum FeedbackType {
        MML, HARVEST
    }

    public enum TargetSpecies {
        bilberry
    }

    public FeedbackType getFeedbackType() {
        return feedbackType;
    }

    public TargetSpecies targetSpecies;

    private FeedbackType feedbackType;

    public MapFeedback(FeedbackType feedbackType) {
        this.feedbackType = feedbackType;
    }


    @Override
    public String toString() {
        return "MapFeedback mapId: " + mapId + " target: " + target + " reason: " + reason + " description: " + description + " lat " + lat + " lon " + lon;
    }
}
