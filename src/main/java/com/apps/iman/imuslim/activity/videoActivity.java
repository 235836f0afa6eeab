/*
 * Video section: once the channel list is on the device, it is parsed into one tab per channel,
 * placed after a fixed Favorites tab. Selecting the Favorites tab reloads the favourites, so
 * entries added from a channel tab appear there.
 */
package com.apps.iman.imuslim.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.fragments.videoChannelFragment;
import com.apps.iman.imuslim.fragments.videoFavoritesFragment;
import com.apps.iman.imuslim.items.mainItem;
import com.apps.iman.imuslim.xml.mainXmlParser;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Videos: tabs Favorites + one per YouTube channel of the channel list main_video.xml.
 */
public class videoActivity extends sectionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupSection(R.string.title_videos);
        fetchList(R.string.url_main_video, "main_video.xml",
                "Не удалось скачать список каналов с видео, проверьте подключение к интернету " +
                        "и попробуйте еще раз зайти в меню ВИДЕО");
    }

    @Override
    void listReady() {
        List<mainItem> channels = new ArrayList<>();
        // Reads the file that fetchList found or downloaded; on a read or parse error the channel
        // list stays empty and only Favorites is shown.
        try (FileInputStream inputStream = new FileInputStream(getFilesDir().getAbsolutePath() + File.separator + "main_video.xml")) {
            channels = new mainXmlParser().parse(inputStream);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            // An unreadable list is downloaded again on the next visit.
            new File(getFilesDir(), "main_video.xml").delete();
        }

        photoActivity.Adapter adapter = new photoActivity.Adapter(getSupportFragmentManager());
        // Added before the channels so it always sits at position 0, which the tab listener below
        // depends on.
        adapter.addFragment(new videoFavoritesFragment(), getString(R.string.favorites));
        for (mainItem channel : channels) {
            // Each channel's title, URL and isuser flag go to its fragment as arguments, under the
            // keys below.
            Bundle bundle = new Bundle();
            bundle.putString("channelTitle", channel.getTitle());
            bundle.putString("channelUrl", channel.getUrl());
            bundle.putInt("isUser", channel.getIsuser());
            videoChannelFragment fragment = new videoChannelFragment();
            fragment.setArguments(bundle);
            adapter.addFragment(fragment, channel.getTitle());
        }
        // The listener is added after the tabs exist, so building the pager does not trigger a
        // refresh.
        showTabs(adapter).addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Favourites added in a channel's tab show when the Favorites tab is selected.
                if (tab.getPosition() == 0 && videoFavoritesFragment.sp != null)
                    videoFavoritesFragment.refresh();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }
}
