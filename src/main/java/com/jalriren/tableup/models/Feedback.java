/*
 * Holds one guest feedback record: free-text comments, a contact, creation and update dates, a
 * visit count and five integer ratings. Jackson binds it from JSON through the setters and the
 * private no-argument constructor, mapping the key "id" to feedbackId and skipping unknown keys.
 * It also implements Android's Parcelable so it can be passed between components. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, because a Parcel is read
 * back by position, and CREATOR is the entry point Android uses to rebuild instances.
 */
package com.jalriren.tableup.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Feedback implements Parcelable {

    /**
     * The server sends this identifier under the key "id"; the field name differs, so this
     * annotation is what binds it.
     */
    @JsonProperty("id")
    private Integer feedbackId;
    private String comments;
    private String contact;
    private Date dateCreated;
    private Date lastUpdated;
    private Integer numberOfCurrentVisits;
    private Integer ambianceRating;
    private Integer overallRating;
    private Integer presentationRating;
    private Integer serviceRating;
    private Integer tasteRating;

    public Integer getFeedbackId() {
        return feedbackId;
    }

    public void setFeedbackId(Integer feedbackId) {
        this.feedbackId = feedbackId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Integer getNumberOfCurrentVisits() {
        return numberOfCurrentVisits;
    }

    public void setNumberOfCurrentVisits(Integer numberOfCurrentVisits) {
        this.numberOfCurrentVisits = numberOfCurrentVisits;
    }

    public Integer getAmbianceRating() {
        return ambianceRating;
    }

    public void setAmbianceRating(Integer ambianceRating) {
        this.ambianceRating = ambianceRating;
    }

    public Integer getOverallRating() {
        return overallRating;
    }

    public void setOverallRating(Integer overallRating) {
        this.overallRating = overallRating;
    }

    public Integer getPresentationRating() {
        return presentationRating;
    }

    public void setPresentationRating(Integer presentationRating) {
        this.presentationRating = presentationRating;
    }

    public Integer getServiceRating() {
        return serviceRating;
    }

    public void setServiceRating(Integer serviceRating) {
        this.serviceRating = serviceRating;
    }

    public Integer getTasteRating() {
        return tasteRating;
    }

    public void setTasteRating(Integer tasteRating) {
        this.tasteRating = tasteRating;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt takes a primitive, so feedbackId is unboxed here, unlike the Integer fields
        // below, which go through writeValue.
        dest.writeInt(this.feedbackId);
        dest.writeString(this.comments);
        dest.writeString(this.contact);
        // writeValue tags each value with its type, so a null Date or Integer written here comes
        // back as null.
        dest.writeValue(this.dateCreated);
        dest.writeValue(this.lastUpdated);
        dest.writeValue(this.numberOfCurrentVisits);
        dest.writeValue(this.ambianceRating);
        dest.writeValue(this.overallRating);
        dest.writeValue(this.presentationRating);
        dest.writeValue(this.serviceRating);
        dest.writeValue(this.tasteRating);
    }

    /**
     * Private, so other classes cannot call it; Jackson can still reach it through reflection when
     * binding JSON.
     */
    private Feedback() {
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; the class loaders
     * passed to readValue resolve the boxed Date and Integer values.
     */
    private Feedback(Parcel in) {
        this.feedbackId = in.readInt();
        this.comments = in.readString();
        this.contact = in.readString();
        this.dateCreated = (Date) in.readValue(Date.class.getClassLoader());
        this.lastUpdated = (Date) in.readValue(Date.class.getClassLoader());
        this.numberOfCurrentVisits = (Integer) in.readValue(Feedback.class.getClassLoader());
        this.ambianceRating = (Integer) in.readValue(Feedback.class.getClassLoader());
        this.overallRating = (Integer) in.readValue(Feedback.class.getClassLoader());
        this.presentationRating = (Integer) in.readValue(Feedback.class.getClassLoader());
        this.serviceRating = (Integer) in.readValue(Feedback.class.getClassLoader());
        this.tasteRating = (Integer) in.readValue(Feedback.class.getClassLoader());
    }

    /**
     * Android calls createFromParcel to rebuild a Feedback from a Parcel and newArray to allocate
     * arrays of them.
     */
    public static final Creator<Feedback> CREATOR = new Creator<Feedback>() {
        @Override
        public Feedback createFromParcel(Parcel source) {
            return new Feedback(source);
        }

        @Override
        public Feedback[] newArray(int size) {
            return new Feedback[size];
        }
    };
}
