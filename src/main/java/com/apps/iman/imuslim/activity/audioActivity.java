package com.apps.iman.imuslim.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.fragments.QuranFragment;
import com.apps.iman.imuslim.fragments.audioLectionsFragment;

/**
 * Audio: tabs Quran and Lectures, once the lectures list audioLections.xml is in the app's files.
 */
public class audioActivity extends sectionActivity {

    /**
     * Read by QuranFragment for the chosen reciter; set before any tab is made.
     */
    public static SharedPreferences sp;
    public static SharedPreferences.Editor sp_edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp_edit = sp.edit();
        setupSection(R.string.title_audio);
        fetchList(R.string.url_audio_lections, "audioLections.xml",
                "Не удалось скачать список лекций, проверьте подключение к интернету " +
                        "и попробуйте еще раз зайти в меню АУДИО");
    }

    @Override
    void listReady() {
        photoActivity.Adapter adapter = new photoActivity.Adapter(getSupportFragmentManager());
        adapter.addFragment(new QuranFragment(), getString(R.string.quran));
        adapter.addFragment(new audioLectionsFragment(), getString(R.string.lections));
        showTabs(adapter);
    }
}
