/*
 * Base of the tabbed sections. setupSection builds the drawer layout and must run first. fetchList
 * then makes sure the section's list file is in the app's files and calls the subclass's
 * listReady, which builds the tabs through showTabs. The drawer's items switch sections, return to
 * the launcher, open outside pages or share the app. Switching finishes the current section, so
 * only one section sits above the launcher.
 */
package com.apps.iman.imuslim.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.apps.iman.imuslim.R;
import com.h6ah4i.android.tablayouthelper.TabLayoutHelper;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

/**
 * What the video and audio sections share with photoActivity: the layout with drawer, toolbar
 * and tabs, the drawer's items, Back, and a list file downloaded once into the app's files.
 */
abstract class sectionActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Every layout lookup in this class, such as the drawer in onBackPressed, depends on this
     * layout being set, so subclasses call this before fetchList.
     */
    void setupSection(int titleId) {
        setContentView(R.layout.activity_only_tablayout_and_viewpager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(titleId));

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle puts the drawer button on the toolbar; adding it as a listener and syncing
        // its state keeps the icon in step with the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
    }

    /**
     * Calls listReady() at once when fileName is in the app's files, else after downloading it;
     * a failed download shows failMessage and builds nothing.
     */
    void fetchList(int urlId, String fileName, final String failMessage) {
        File file = new File(getFilesDir().getAbsolutePath() + File.separator + fileName);
        // A file already present is reused as it is, with no check of its age or content, so an
        // old list stays until the file is deleted, as videoActivity does after a failed parse.
        if (file.exists()) {
            listReady();
            return;
        }
        // The download writes straight to the cached path and is retried once before the error
        // callback fires.
        FileDownloader.getImpl().create(getString(urlId))
                .setPath(file.getAbsolutePath())
                .setAutoRetryTimes(1)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    // The tabs are built only here, once the download has completed; the other
                    // callbacks are left empty.
                    @Override
                    protected void completed(BaseDownloadTask task) {
                        listReady();
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    // On failure the pager stays empty, and the toast shows the message the
                    // subclass passed in.
                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                })
                .start();
    }

    /**
     * Subclasses build their tabs here; it runs either inside onCreate, through fetchList, or
     * later from the download callback.
     */
    abstract void listReady();

    /**
     * Attaches the adapter to the pager and links the tab strip to it, and the helper adjusts the
     * tab mode to the number of tabs. The strip is returned so callers can add listeners.
     */
    TabLayout showTabs(photoActivity.Adapter adapter) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        new TabLayoutHelper(tabLayout, viewPager).setAutoAdjustTabModeEnabled(true);
        return tabLayout;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The launcher stays under every section, so finishing returns to it.
            case R.id.main:
                finish();
                break;
            case R.id.nav_photos:
                open(photoActivity.class);
                break;
            case R.id.nav_videos:
                open(videoActivity.class);
                break;
            case R.id.nav_audio:
                open(audioActivity.class);
                break;
            case R.id.nav_vkInfo:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/exampleapps")));
                break;
            case R.id.nav_telegram:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/exampleapps")));
                break;
            case R.id.nav_site:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.exampleapps.example")));
                break;
            // Shares the app's about text through the system chooser.
            case R.id.nav_share:
                ShareCompat.IntentBuilder.from(this)
                        .setText(getString(R.string.about_app))
                        .setType("text/plain")
                        .setChooserTitle(getString(R.string.share))
                        .startChooser();
                break;
            case R.id.nav_other_apps:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // The drawer is closed for every item, and returning true marks the item as handled.
        return true;
    }

    /**
     * The section's own item does nothing; another section replaces this one.
     */
    private void open(Class<?> section) {
        // Choosing the section already shown does nothing besides closing the drawer.
        if (section == getClass()) return;
        startActivity(new Intent(this, section));
        // Finishing this section keeps the stack at the launcher plus one section.
        finish();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only a second Back leaves the section.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            finish();
    }
}
