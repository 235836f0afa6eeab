/*
 * Builds the popup menu for a video and carries out its actions: play it in the YouTube player,
 * open a download page in a browser, share the watch link, or add it to or remove it from the
 * favorites list. Favorites are stored as one Gson JSON array under the key FAVORITES_VIDEO in the
 * default shared preferences. isCheck reads that array to label the favorite entry before the menu
 * appears, and checkFav rewrites it on click. The context passed in must be an AppCompatActivity,
 * because play casts it to Activity and share casts it to AppCompatActivity.
 */
package com.apps.iman.imuslim.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.fragments.videoFavoritesFragment;
import com.apps.iman.imuslim.items.itemVideo;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class extras {

    /**
     * from marks where the menu was opened; "fav" makes a favorite toggle refresh the favorites
     * fragment. It must not be null, because checkFav calls equals on it.
     */
    public void showPopupMenu(final Context ctx, View v, final itemVideo itemVideo, final String from) {
        final SharedPreferences shareds = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor prefsEditor = shareds.edit();
        PopupMenu popup = new PopupMenu(ctx, v);
        popup.inflate(R.menu.more_menu_for_video);
        // Labels the favorite entry before the menu is shown, so its text and star match the
        // stored list.
        isCheck(ctx, shareds, itemVideo, popup.getMenu().findItem(R.id.favorite));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.play:
                        Intent intent = YouTubeStandalonePlayer.createVideoIntent((Activity) ctx, "YOUR_YOUTUBE_API_KEY", itemVideo.getIdVideo());
                        // Checks that some app can handle the player intent before starting it;
                        // otherwise a short toast asks the user to install YouTube.
                        if (intent.resolveActivity(ctx.getPackageManager()) != null) {
                            ctx.startActivity(intent);
                        } else {
                            Toast.makeText(ctx, "Установите приложение YouTube для просмотра видео", Toast.LENGTH_SHORT).show();
                        }
                        return true;

                    case R.id.download:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        // Opens the watch URL for this id, with a download site's address in
                        // front, in whatever app handles ACTION_VIEW.
                        browserIntent.setData(Uri.parse("http://sfrom.net/http://youtube.com/watch?v=" + itemVideo.getIdVideo()));
                        ctx.startActivity(browserIntent);
                        return true;

                    case R.id.share:
                        ShareCompat.IntentBuilder.from((AppCompatActivity) ctx)
                                .setText("https://www.youtube.com/watch?v=" + itemVideo.getIdVideo())
                                .setType("text/plain")
                                .setChooserTitle(ctx.getString(R.string.share))
                                .startChooser();
                        return true;

                    case R.id.favorite:
                        checkFav(ctx, shareds, prefsEditor, item, itemVideo, from);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Sets found if any stored entry has the same id. Entries are matched by id only, so an entry
     * with a changed title still counts. A missing key is treated as an empty list.
     */
    private void isCheck(Context ctx, SharedPreferences shareds, itemVideo itemVideo, MenuItem item) {

        Gson gson = new Gson();
        String json = shareds.getString("FAVORITES_VIDEO", null);
        Type type = new TypeToken<ArrayList<itemVideo>>() {
        }.getType();
        ArrayList<itemVideo> arrayList = json == null ?
                new ArrayList<itemVideo>() : gson.fromJson(json, type);
        boolean found = false;
        if (arrayList.size() != 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).getIdVideo().equals(itemVideo.getIdVideo())) {
                    item.setIcon(android.R.drawable.btn_star_big_on);
                    item.setTitle(ctx.getString(R.string.delete_from_favorite));
                    found = true;
                }
            }
        }
        if (!found) {
            item.setTitle(ctx.getString(R.string.add_to_favorite));
            item.setIcon(android.R.drawable.btn_star_big_off);
        }
    }


    /**
     * Removes every stored entry with this id, and appends the clicked video only if none was
     * found. For example, with [A, B] stored, clicking B saves [A] and shows the add label, while
     * clicking C saves [A, B, C].
     */
    private void checkFav(Context ctx, SharedPreferences shareds, SharedPreferences.Editor prefsEditor, MenuItem item, itemVideo itemVideo, String from) {

        Gson gson = new Gson();
        String json = shareds.getString("FAVORITES_VIDEO", null);
        Type type = new TypeToken<ArrayList<itemVideo>>() {
        }.getType();
        ArrayList<itemVideo> arrayList = json == null ?
                new ArrayList<itemVideo>() : gson.fromJson(json, type);
        boolean deleted = false;
        if (arrayList.size() != 0) {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).getIdVideo().equals(itemVideo.getIdVideo())) {
                    arrayList.remove(i);
                    deleted = true;
                }
            }
        }
        if (deleted) {
            item.setTitle(ctx.getString(R.string.add_to_favorite));
            item.setIcon(android.R.drawable.btn_star_big_off);
        } else {
            item.setTitle(ctx.getString(R.string.delete_from_favorite));
            item.setIcon(android.R.drawable.btn_star_big_on);
            arrayList.add(itemVideo);
        }

        // apply writes in the background, and the whole list is serialized again each time,
        // replacing the previous JSON.
        prefsEditor.putString("FAVORITES_VIDEO", gson.toJson(arrayList)).apply();
        if (from.equals("fav")) videoFavoritesFragment.refresh();
    }

}
