/*
 * Launcher screen that starts each section on top of itself when that section's button is tapped.
 */
package com.apps.iman.imuslim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.apps.iman.imuslim.R;

/**
 * Launcher screen: one button per section. It stays under the sections, so "main" in their
 * drawers returns here.
 */
public class mainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        open(R.id.bPhotos, photoActivity.class);
        open(R.id.bVideos, videoActivity.class);
        open(R.id.bAudio, audioActivity.class);
    }

    /**
     * Binds one button to one section class; the new activity is stacked over this one, which
     * stays alive, so a section's finish() comes back here.
     */
    private void open(int buttonId, final Class<?> section) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mainActivity.this, section));
            }
        });
    }
}
