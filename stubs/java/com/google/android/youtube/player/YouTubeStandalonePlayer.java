/*
 * Stand-in for the YouTube Android Player API, which no registry serves: only what extras calls.
 * The intent asks the YouTube app to play the video; where no app takes it, extras shows a toast.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class YouTubeStandalonePlayer {

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId))
                .setPackage("com.google.android.youtube")
                .putExtra("developer_key", developerKey);
    }
}
