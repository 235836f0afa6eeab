/*
 * Tests the Photos screen. The downloaded list of feeds becomes tabs after a fixed Избранное tab,
 * each feed tab shows a grid of its images, and taps open fullImage. Tests seed the files
 * directory and the firstEnd and single_check_files preferences before open(). That choice decides
 * whether the screen downloads from the stubs or reuses cached files, and the results are compared
 * with the server's copies through onServer. open() waits for the pager adapter, which stays unset
 * when the list fails. grid() selects a tab and finds its fragment by the pager's tag.
 */
package com.apps.iman.imuslim;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;

import com.apps.iman.imuslim.activity.fullImage;
import com.apps.iman.imuslim.activity.photoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.device;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Photos: the feed list and its feeds, a feed's grid, the favourites grid. */
@RunWith(RobolectricTestRunner.class)
public class photoActivityTest {
    /**
     * The URL prefix that list() puts before each feed file name, and that the image URLs in the
     * feeds share.
     */
    static final String FOLDER = "https://dl.dropboxusercontent.com/s/YOUR_DROPBOX_FOLDER/";

    File files;
    SharedPreferences sp;
    /**
     * Kept so tests can drive the lifecycle later, as favouritesRefreshOnResume does.
     */
    ActivityController<photoActivity> controller;

    @Before
    public void setUp() throws Exception {
        device.setUp();
        files = RuntimeEnvironment.getApplication().getFilesDir();
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens Photos and waits until its tabs are built. */
    photoActivity open() {
        controller = Robolectric.buildActivity(photoActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // The adapter appears once the feeds are ready. Idling afterwards lets the tabs and the
        // first pages finish.
        assertTrue(device.waitFor(() -> pager.getAdapter() != null, 10000));
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    List<String> tabs() {
        TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a null tab text into "null" instead of throwing.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    /** Selects the tab and gives the grid its page shows. */
    GridView grid(int tab) {
        ((TabLayout) controller.get().findViewById(R.id.tab_layout)).getTabAt(tab).select();
        shadowOf(getMainLooper()).idle();
        // FragmentPagerAdapter tags its fragments android:switcher, then the pager id, then the
        // position, so this finds the page for the tab. getView() is null if that page wasn't
        // built.
        return controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView().findViewById(R.id.gvImages);
    }

    void write(String name, String text) throws Exception {
        // Writes into the app's files directory, where the screen keeps the list and the feeds.
        Files.write(new File(files, name).toPath(), text.getBytes(UTF_8));
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(files, name).toPath()), UTF_8);
    }

    static String onServer(String name) throws Exception {
        // Reads the stub server's copy, for comparing with what the screen downloaded.
        return new String(Files.readAllBytes(new File("stubs/www/dl.dropboxusercontent.com/s/YOUR_DROPBOX_FOLDER", name).toPath()), UTF_8);
    }

    /** A feed list: title, file name, title, file name... */
    static String list(String... feeds) {
        // Arguments come in pairs, and an odd count throws at feeds[i + 1]. For example,
        // list("Горы", "nature.xml") gives one item titled Горы whose url is FOLDER followed by
        // nature.xml.
        StringBuilder xml = new StringBuilder("<items>");
        for (int i = 0; i < feeds.length; i += 2)
            xml.append("<item><title>").append(feeds[i]).append("</title><url>").append(FOLDER).append(feeds[i + 1]).append("</url></item>");
        return xml + "</items>";
    }

    /**
     * A feed with one image that isn't on the server. Its grid has one cell, so a reused file is
     * easy to tell from a fresh download.
     */
    static final String STALE_FEED = "<photos><photo><url>" + FOLDER + "images/old.png</url></photo></photos>";

    void tap(GridView grid, int position) {
        // The child view at the position is passed, so the position must be a laid-out child.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    void assertOpensViewer(String nameFile, String title, int position) {
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(fullImage.class.getName(), intent.getComponent().getClassName());
        assertEquals(nameFile, intent.getStringExtra("nameFile"));
        assertEquals(title, intent.getStringExtra("title"));
        // -1 as the default makes a missing position extra fail the check.
        assertEquals(position, intent.getIntExtra("position", -1));
    }

    // The feed list and its feeds

    @Test
    public void firstVisitDownloadsListAndFeedsThenShowsTabs() throws Exception {
        // With nothing cached, the list and both feeds are downloaded and kept unchanged.
        open();
        assertEquals(Arrays.asList("Избранное", "Природа", "Мечети"), tabs());
        assertEquals(onServer("main_photo.xml"), read("main_photo.xml"));
        assertEquals(onServer("nature.xml"), read("nature.xml"));
        assertEquals(onServer("mosques.xml"), read("mosques.xml"));
    }

    @Test
    public void listFailingToDownloadShowsToastAndNoTabs() {
        System.setProperty("stubs.offline", "true");
        photoActivity activity = Robolectric.buildActivity(photoActivity.class).setup().get();
        assertTrue(device.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals("Не удалось скачать список фотографий, проверьте подключение к интернету "
                + "и попробуйте еще раз зайти в меню ФОТО", ShadowToast.getTextOfLatestToast());
        // The toast text is checked in full, and the pager gets no adapter.
        assertNull(((ViewPager) activity.findViewById(R.id.pager)).getAdapter());
    }

    @Test
    public void anUnreadableListIsDownloadedAgainOnTheNextVisit() throws Exception {
        // A truncated list can't be parsed, so this visit shows only the favourites tab. The next
        // visit downloads the list again and shows both feeds.
        write("main_photo.xml", "<items><item><title>Горы");
        open();
        assertEquals(Collections.singletonList("Избранное"), tabs());
        open();
        assertEquals(Arrays.asList("Избранное", "Природа", "Мечети"), tabs());
    }

    @Test
    public void cachedListAndFeedsAreReused() throws Exception {
        // firstEnd false marks the first parse as done, so the cached list, with its own title
        // Горы, and the stale feed are used as they are.
        sp.edit().putBoolean("firstEnd", false).apply();
        write("main_photo.xml", list("Горы", "nature.xml"));
        write("nature.xml", STALE_FEED);
        open();
        assertEquals(Arrays.asList("Избранное", "Горы"), tabs());
        assertEquals(STALE_FEED, read("nature.xml"));
        assertEquals(1, grid(1).getCount());
    }

    @Test
    public void firstParseDeletesEveryCachedFeed() throws Exception {
        // Without firstEnd, the first parse replaces every cached feed with the server's copy and
        // then stores firstEnd as false.
        write("main_photo.xml", list("Горы", "nature.xml", "Храмы", "mosques.xml"));
        write("nature.xml", STALE_FEED);
        write("mosques.xml", STALE_FEED);
        open();
        assertEquals(onServer("nature.xml"), read("nature.xml"));
        assertEquals(onServer("mosques.xml"), read("mosques.xml"));
        assertFalse(sp.getBoolean("firstEnd", true));
    }

    @Test
    public void singleCheckRefetchesFeedsOnceAndIsCleared() throws Exception {
        // single_check_files forces one refetch of the cached feeds and is cleared afterwards,
        // while the cached list still supplies the tabs.
        sp.edit().putBoolean("firstEnd", false).putBoolean("single_check_files", true).apply();
        write("main_photo.xml", list("Горы", "nature.xml"));
        write("nature.xml", STALE_FEED);
        open();
        assertEquals(Arrays.asList("Избранное", "Горы"), tabs());
        assertEquals(onServer("nature.xml"), read("nature.xml"));
        assertFalse(sp.getBoolean("single_check_files", true));
    }

    // A feed's grid

    @Test
    public void feedGridShowsTheFeedsImages() throws Exception {
        open();
        GridView grid = grid(1);
        // nature.xml has three images. Cell 0 must show nature1.png, matched by its width and the
        // pixel at (8,8).
        assertEquals(3, grid.getCount());
        assertEquals(FOLDER + "images/nature1.png", grid.getAdapter().getItem(0));
        ImageView cell = (ImageView) grid.getChildAt(0);
        assertTrue(device.waitFor(() -> cell.getDrawable() != null, 10000));
        Bitmap shown = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        BufferedImage served = ImageIO.read(new File("stubs/www/dl.dropboxusercontent.com/s/YOUR_DROPBOX_FOLDER/images/nature1.png"));
        assertEquals(served.getWidth(), shown.getWidth());
        assertEquals(served.getRGB(8, 8), shown.getPixel(8, 8));
    }

    @Test
    public void tapOnFeedImageOpensViewerThere() {
        open();
        // A tap opens the viewer with the feed file, the tab title and the tapped position.
        tap(grid(1), 2);
        assertOpensViewer("nature.xml", "Природа", 2);
    }

    // The favourites grid

    @Test
    public void noFavouritesShowOneCellThatOpensNothing() {
        open();
        GridView grid = grid(0);
        // An empty favourites set gives one placeholder cell, and tapping it starts nothing.
        assertEquals(1, grid.getCount());
        assertEquals("Нет избранных", grid.getAdapter().getItem(0));
        tap(grid, 0);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void favouritesShowAndTapOpensViewerOnThem() {
        // The order of a set isn't fixed, so only the count and the viewer's position are checked.
        sp.edit().putStringSet("favImages", new HashSet<>(Arrays.asList(FOLDER + "images/nature2.png", FOLDER + "images/mosque1.png"))).apply();
        open();
        GridView grid = grid(0);
        assertEquals(2, grid.getCount());
        tap(grid, 1);
        assertOpensViewer("favorites", "Избранное", 1);
    }

    @Test
    public void favouritesRefreshOnSelectingTheTab() {
        open();
        // Another tab is visited first, so selecting favourites again must reload the changed set.
        grid(1);
        sp.edit().putStringSet("favImages", new HashSet<>(Arrays.asList(FOLDER + "images/mosque2.png"))).apply();
        GridView grid = grid(0);
        assertEquals(FOLDER + "images/mosque2.png", grid.getAdapter().getItem(0));
    }

    @Test
    public void favouritesRefreshOnResume() {
        open();
        // The set changes while the screen is stopped, and resume must show it.
        controller.pause().stop();
        sp.edit().putStringSet("favImages", new HashSet<>(Arrays.asList(FOLDER + "images/mosque2.png"))).apply();
        controller.start().resume();
        assertEquals(FOLDER + "images/mosque2.png", grid(0).getAdapter().getItem(0));
    }
}
