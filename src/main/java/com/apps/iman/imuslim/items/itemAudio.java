/*
 * One lecture: its title, which also names the downloaded file, and its URL.
 */
package com.apps.iman.imuslim.items;

/**
 * One lecture of the lectures list.
 */
public class itemAudio {
    private String title;
    private String url;

    public itemAudio(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
