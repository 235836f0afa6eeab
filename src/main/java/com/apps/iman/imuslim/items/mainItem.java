/*
 * Holds a title, a URL and an integer isuser value, all set once in the constructor and only read
 * afterwards.
 */
package com.apps.iman.imuslim.items;

public class mainItem {
    private String title;
    private String url;
    private int isuser;


    public mainItem(String title, String url, int isuser) {
        this.title = title;
        this.url = url;
        this.isuser = isuser;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getIsuser() {
        return isuser;
    }
}
