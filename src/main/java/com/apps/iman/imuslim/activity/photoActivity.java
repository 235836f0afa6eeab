/*
 * Shows a photo section as tabs: a favorites tab followed by one tab per feed listed in a
 * main_photo.xml file kept in the app's files directory. onCreate downloads that list when it is
 * missing, then parseMainPhoto reads it into mainItems, deletes cached feed files when preference
 * flags ask for it, and downloads any absent feed files as one parallel queue. A shared counter of
 * finished download callbacks decides when initialize builds the ViewPager and tabs from
 * mainItems. The navigation drawer switches to other activities, opens external pages or shares
 * text.
 */
package com.apps.iman.imuslim.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.apps.iman.imuslim.R;
import com.apps.iman.imuslim.fragments.photoFavoritesFragment;
import com.apps.iman.imuslim.fragments.photoFragment;
import com.apps.iman.imuslim.items.mainItem;
import com.apps.iman.imuslim.xml.mainXmlParser;
import com.h6ah4i.android.tablayouthelper.TabLayoutHelper;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class photoActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Default shared preferences, read for the firstEnd, autoCheck and single_check_files flags
     * that control which cached feed files are deleted.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    /**
     * Feeds parsed from main_photo.xml; each becomes one tab after favorites, in list order, and
     * the list is replaced on every parse.
     */
    private List<mainItem> mainItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_only_tablayout_and_viewpager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getResources().getString(R.string.title_photos));

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Only the list file's presence is checked; an existing file is parsed as it is and is not
        // fetched again until something deletes it, such as a failed parse.
        if (!(new File(getFilesDir().getAbsolutePath() + File.separator + "main_photo.xml").exists())) {
            FileDownloadListener downloadListener = new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                }

                // Only a completed download leads to parsing; after a pause or a warning nothing
                // else runs, so no tabs are built on this visit.
                @Override
                protected void completed(BaseDownloadTask task) {
                    parseMainPhoto();
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    Toast.makeText(getApplicationContext(), "Не удалось скачать список фотографий, проверьте подключение к интернету " +
                                    "и попробуйте еще раз зайти в меню ФОТО", Toast.LENGTH_LONG).show();
                }

                @Override
                protected void warn(BaseDownloadTask task) {

                }
            };
            // The task retries once, and its tag sets it apart from the per-feed tasks, which are
            // tagged with their file names.
            FileDownloader.getImpl().create(getString(R.string.url_main_photo))
                    .setPath(getFilesDir().getAbsolutePath() + File.separator + "main_photo.xml")
                    .setAutoRetryTimes(1)
                    .setListener(downloadListener)
                    .setTag("mainPhoto")
                    .start();
        } else
            parseMainPhoto();
    }

    /**
     * Number of download callbacks to wait for before initialize runs; set to the feed count after
     * parsing, then replaced by the number of queued tasks.
     */
    private int countFiles = 0;

    private void parseMainPhoto() {
        // If parsing throws, mainItems stays this empty list, so no downloads are queued and only
        // the Favorites tab appears; the unreadable file is deleted, so the next visit downloads
        // the list again.
        mainItems = new ArrayList<>();
        File mainFile = new File(getFilesDir().getAbsolutePath() + File.separator + "main_photo.xml");
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(mainFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            mainXmlParser mainXmlParser = new mainXmlParser();
            mainItems = mainXmlParser.parse(fileInputStream);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            mainFile.delete();
        } finally {
            try {
                if (fileInputStream != null)
                    fileInputStream.close();

                // Read once: the flag is cleared inside the loop, and every feed of this first
                // parse must still be deleted, not only the first.
                boolean firstEnd = sp.getBoolean("firstEnd", true);
                // Deleting a cached feed file here makes the second loop below queue it for
                // download again, so the flags force a refresh: firstEnd on the first parse with
                // feeds, autoCheck on every parse, and single_check_files until initialize clears
                // it.
                for (int i = 0; i < mainItems.size(); i++) {
                    String fileName = "undefined.xml";
                    // The greedy first group takes every segment up to the last slash, so group 2
                    // is the final path segment: a URL ending in /s/abc/dua.xml gives dua.xml, and
                    // one ending in /s/a/b/c.jpg gives c.jpg. Every URL that does not match falls
                    // back to undefined.xml.
                    String urlSplit = "https[:][/][/]dl[.]dropboxusercontent[.]com[/]s[/](.*)[/](.*)";
                    Pattern patternUrl = Pattern.compile(urlSplit);
                    Matcher matcherUrl = patternUrl.matcher(mainItems.get(i).getUrl());
                    if (matcherUrl.find())
                        fileName = matcherUrl.group(2);

                    if (firstEnd) {
                        File fileForRemoving = new File(getFilesDir().getAbsolutePath() + File.separator + fileName);

                        if (fileForRemoving.exists()) {
                            if (fileForRemoving.delete()) {
                                Log.d(fileName, " deleted");
                            } else {
                                Log.e(fileName, " not deleted");
                            }
                        }

                        // Cleared only inside the loop, so a parse that yields no feeds leaves
                        // firstEnd true for the next visit.
                        editor.putBoolean("firstEnd", false).apply();
                    }

                    if (sp.getBoolean("autoCheck", false) || sp.getBoolean("single_check_files", false)) {
                        File fileForRemoving = new File(getFilesDir().getAbsolutePath() + File.separator + fileName);

                        if (fileForRemoving.exists()) {
                            if (fileForRemoving.delete()) {
                                Log.d(fileName, " deleted");
                            } else {
                                Log.e(fileName, " not deleted");
                            }
                        }
                    }
                }

                countFiles = mainItems.size();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reset before anything is queued, so the count covers only this batch of downloads.
        finishedDownloads = 0;
        FileDownloader.getImpl().clearAllTaskData();

        FileDownloadListener downloadListener = new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            // Each of the four end callbacks counts once, so a failed, paused or warned file still
            // lets the tabs appear. For example, with 3 queued files initialize runs on the third
            // callback of whatever kind; the equality test makes it run once, because later
            // callbacks push the count past countFiles.
            @Override
            protected void completed(BaseDownloadTask task) {
                finishedDownloads++;
                if (finishedDownloads == countFiles)
                    initialize();
                Log.d("Download", task.getEtag() + "Success");
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                finishedDownloads++;
                if (finishedDownloads == countFiles)
                    initialize();
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                finishedDownloads++;
                if (finishedDownloads == countFiles)
                    initialize();
                Log.e("Download", "Error");
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                finishedDownloads++;
                if (finishedDownloads == countFiles)
                    initialize();
            }
        };

        // One shared listener for all tasks keeps finishedDownloads as the single count of
        // finished downloads.
        final FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);
        final List<BaseDownloadTask> tasks = new ArrayList<>();
        boolean tasksCreated = false;

        for (int i = 0; i < mainItems.size(); i++) {
            String fileName = "undefined.xml";
            String urlSplit = "https[:][/][/]dl[.]dropboxusercontent[.]com[/]s[/](.*)[/](.*)";
            Pattern patternUrl = Pattern.compile(urlSplit);
            Matcher matcherUrl = patternUrl.matcher(mainItems.get(i).getUrl());
            if (matcherUrl.find())
                fileName = matcherUrl.group(2);

            // A file already on disk is reused; only missing files are queued, which is how a file
            // deleted above gets fetched again.
            File file = new File(getFilesDir().getAbsolutePath() + File.separator + fileName);
            if (!file.exists()) {
                tasks.add(FileDownloader.getImpl().create(mainItems.get(i).getUrl())
                        .setPath(getFilesDir().getAbsolutePath() + File.separator + fileName)
                        .setAutoRetryTimes(1)
                        .setListener(downloadListener)
                        .setTag(fileName));
                tasksCreated = true;
            }
        }

        // When every file is present, or mainItems is empty, no callbacks will come, so initialize
        // is called directly instead.
        if (tasksCreated) {
            // Only the missing files are downloaded, so wait for exactly that many callbacks
            countFiles = tasks.size();
            // The progress callbacks are empty, so progress reporting is turned off, and each task
            // retries once before it reports an error.
            queueSet.disableCallbackProgressTimes();
            queueSet.setAutoRetryTimes(1);

            FileDownloader.getImpl().bindService();
            // downloadTogether runs the tasks in parallel, so callbacks arrive in any order and
            // only their count matters.
            queueSet.downloadTogether(tasks).start();
        } else
            initialize();
    }

    private void initialize() {
        // single_check_files is a one-shot request whose deletions already ran in parseMainPhoto,
        // so it is cleared once the tabs are built, while autoCheck stays set.
        if (sp.getBoolean("single_check_files", false)) {
            sp.edit().putBoolean("single_check_files", false).apply();
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        setupViewPager(viewPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // Auto-adjust lets the helper change the tab mode to suit the number of tabs, which
        // depends on the downloaded list.
        TabLayoutHelper tabLayoutHelper = new TabLayoutHelper(tabLayout, viewPager);
        tabLayoutHelper.setAutoAdjustTabModeEnabled(true);

        // Position 0 is the favorites page that setupViewPager adds first; the refresh is skipped
        // while that fragment's static sp field is still null.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                /*Обновляем список избранных, если пользователь в данный момент в избранном*/
                if (tab.getPosition() == 0 && photoFavoritesFragment.sp != null)
                    photoFavoritesFragment.refresh();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Callbacks finished in the current download batch; initialize runs when this equals
     * countFiles.
     */
    private int finishedDownloads = 0;

    /**
     * Builds the pages in a fixed order: favorites at index 0, then one photoFragment per
     * mainItem, each given its feed's title and URL under the photosTitle and photosUrl arguments.
     */
    private void setupViewPager(ViewPager viewPager) {
        Adapter adapter = new Adapter(getSupportFragmentManager());

        photoFavoritesFragment photoFavoritesFragment = new photoFavoritesFragment();

        adapter.addFragment(photoFavoritesFragment, getString(R.string.favorites));

        for (mainItem mainItem : mainItems) {
            Bundle bundle = new Bundle();
            bundle.putString("photosTitle", mainItem.getTitle());
            bundle.putString("photosUrl", mainItem.getUrl());

            photoFragment photoFragment = new photoFragment();
            photoFragment.setArguments(bundle);

            adapter.addFragment(photoFragment, mainItem.getTitle());
        }
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of each describes the same
     * page; addFragment adds to both, and every page is added before setAdapter is called.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        Adapter(FragmentManager fm) {
            super(fm);
        }

        void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // nav_photos does nothing because this screen is already open. Switching to video or audio
        // finishes this activity so the screens do not pile up, while links and sharing leave it
        // open underneath, and main simply finishes it.
        switch (item.getItemId()) {
            case R.id.main:
                finish();
                break;
            case R.id.nav_photos:
                break;
            case R.id.nav_videos:
                Intent videoIntent = new Intent(this, videoActivity.class);
                startActivity(videoIntent);
                finish();
                break;
            case R.id.nav_audio:
                Intent audioIntent = new Intent(this, audioActivity.class);
                startActivity(audioIntent);
                finish();
                break;
            case R.id.nav_vkInfo:
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/exampleapps"));
                startActivity(viewIntent);
                break;
            case R.id.nav_telegram:
                Intent intentTelegram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/exampleapps"));
                startActivity(intentTelegram);
                break;
            case R.id.nav_site:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.exampleapps.example"));
                startActivity(browserIntent);
                break;
            case R.id.nav_share:
                String mimeType = "text/plain";
                String title = getString(R.string.share);
                String sharedText = getString(R.string.about_app);

                ShareCompat.IntentBuilder
                        .from(this)
                        .setText(sharedText)
                        .setType(mimeType)
                        .setChooserTitle(title)
                        .startChooser();
                break;
            case R.id.nav_other_apps:
                Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
                startActivity(playIntent);
                break;
        }

        // Runs for every item, and returning true marks the chosen item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null)
            drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and otherwise finishes the activity; if no drawer is
        // found, back does nothing.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START))
                drawer.closeDrawer(GravityCompat.START);
            else
                finish();
        }
    }
}
