/*
 * Holds a video's id, title, description, image URL and DateTime, plus a shrink flag, which is the
 * only field that can change after construction. Gson turns lists of these objects into the stored
 * favorites JSON and back, so renaming a field changes that stored form.
 */
package com.apps.iman.imuslim.items;

import com.google.api.client.util.DateTime;

public class itemVideo {
    private String idVideo;
    private String title;
    private String description;
    private String urlImage;
    private DateTime dateTime;
    /**
     * The only field with a setter.
     */
    private boolean shrink;

    public itemVideo(String idVideo, String title, String description, String urlImage, DateTime dateTime, boolean shrink) {
        this.idVideo = idVideo;
        this.title = title;
        this.description = description;
        this.urlImage = urlImage;
        this.dateTime = dateTime;
        this.shrink = shrink;
    }

    public String getIdVideo() {
        return idVideo;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public boolean isShrink() {
        return shrink;
    }

    public void setShrink(boolean shrink) {
        this.shrink = shrink;
    }
}
