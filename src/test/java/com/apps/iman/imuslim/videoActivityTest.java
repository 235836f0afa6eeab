/*
 * Exercises the video section under Robolectric. open builds videoActivity and waits until its
 * ViewPager has an adapter; tab selects a page and waits for that fragment's RecyclerView to get
 * one. The tests then read rows, toasts, started intents, popup menus and stored data. A channel's
 * videos are cached in the app's files dir as Gson JSON, in a file named after the channel's url,
 * and favourites are kept as Gson JSON under FAVORITES_VIDEO in the default shared preferences;
 * the helpers at the bottom write and read both formats. Setting the stubs.offline system property
 * makes the tests expect the failure paths. Most waits poll up to 15 s.
 */
package com.apps.iman.imuslim;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.iman.imuslim.activity.videoActivity;
import com.apps.iman.imuslim.fragments.videoFavoritesFragment;
import com.apps.iman.imuslim.items.itemVideo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Videos: the section's tabs, a channel's list, the favourites and a row's menu. */
@RunWith(RobolectricTestRunner.class)
public class videoActivityTest {
    /**
     * Title of the first lecture row, reused as a favourite's title.
     */
    private static final String LECTURE_1 = "Лекция 1: Пост";
    /**
     * Toast text the tests expect whenever a channel's videos cannot be loaded.
     */
    private static final String OFFLINE = "Не удалось загрузить видео, проверьте подключение к интернету";
    /**
     * Its files dir holds the channel list and caches, and its default preferences hold the
     * favourites.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private videoActivity activity;

    @Before
    public void setUp() throws Exception {
        device.setUp();
    }

    // The section's tabs

    @Test
    public void tabsAreFavoritesAndOnePerChannelOnceTheListIsDownloaded() {
        open();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        // Three tabs: favourites at 0, then one per channel in the list's order.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Избранное", tabs.getTabAt(0).getText());
        assertEquals("Лекции", tabs.getTabAt(1).getText());
        assertEquals("Нашиды", tabs.getTabAt(2).getText());
        assertTrue(fragment(0) instanceof videoFavoritesFragment);
        // A channel tab gets its title, url and isUser flag through its arguments.
        Bundle args = fragment(2).getArguments();
        assertEquals("Нашиды", args.getString("channelTitle"));
        assertEquals("standInNasheeds", args.getString("channelUrl"));
        assertEquals(1, args.getInt("isUser"));
    }

    @Test
    public void aFailedListDownloadShowsAToastAndNoTabs() {
        // Set before the activity is built, so the channel list fetch is already expected to fail.
        System.setProperty("stubs.offline", "true");
        activity = Robolectric.buildActivity(videoActivity.class).setup().get();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Не удалось скачать список каналов с видео, проверьте подключение к интернету " +
                "и попробуйте еще раз зайти в меню ВИДЕО", ShadowToast.getTextOfLatestToast());
        // No adapter on the pager means no tabs were built.
        assertNull(pager().getAdapter());
    }

    // A channel's list

    @Test
    public void aChannelByIdIsFetchedAcrossAllPagesAndCached() throws Exception {
        open();
        List<String> rows = titles(tab(1));
        // All 12 lectures come back, so the fetch must follow every page, not only the first.
        assertEquals(12, rows.size());
        assertEquals(LECTURE_1, rows.get(0));
        assertEquals("Лекция 12: Покаяние", rows.get(11));
        // The cache file written for the channel holds the same titles in the same order.
        assertEquals(rows, cached("UCstandInLectures"));
    }

    @Test
    public void aChannelByUserNameIsFetchedAndCached() throws Exception {
        open();
        List<String> rows = titles(tab(2));
        // The private video's row is kept, not dropped.
        assertEquals(Arrays.asList("Нашид о весне", "Нашид о матери", "Нашид о пути", "Private video"), rows);
        assertEquals(rows, cached("standInNasheeds"));
    }

    @Test
    public void aCachedChannelIsShownFromItsFile() throws Exception {
        // Written before open, so the fragment shows the cached row instead of fetching.
        cache("UCstandInLectures", "Из кэша");
        open();
        assertEquals(Collections.singletonList("Из кэша"), titles(tab(1)));
    }

    @Test
    public void checkUpgradesRefetchesAndRewritesTheCache() throws Exception {
        cache("UCstandInLectures", "Из кэша");
        open();
        RecyclerView rv = tab(1);
        fragment(1).onOptionsItemSelected(menuItem(R.id.check_upgrades));
        // The adapter is cleared at once when the refresh starts, then set again once the refetch
        // ends.
        assertNull(rv.getAdapter());
        waitFor(() -> rv.getAdapter() != null);
        assertEquals(12, titles(rv).size());
        // The single cached row has been replaced by all 12 fetched ones.
        assertEquals(titles(rv), cached("UCstandInLectures"));
    }

    @Test
    public void searchNarrowsTheChannelAndAnEmptyQueryRestoresIt() {
        open();
        RecyclerView rv = tab(1);
        // menuItem is called only for its wait, so search finds the SearchView of the channel
        // tab's menu.
        menuItem(R.id.check_upgrades); // the channel's own menu is up
        // An upper-case query matching a mixed-case title shows the match ignores case.
        search("НАМАЗ");
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singletonList("Лекция 2: Намаз"), titles(rv));
        search("");
        // Clearing the query brings back all 12 rows.
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
    }

    @Test
    public void anUnreachableServiceLeavesTheChannelEmpty() throws Exception {
        // Copies the channel list from the stubs tree into the files dir, so the tabs can be built
        // while the service is unreachable.
        Files.copy(new File("stubs/www/dl.dropboxusercontent.com/s/YOUR_DROPBOX_FOLDER/main_video.xml").toPath(),
                new File(app.getFilesDir(), "main_video.xml").toPath());
        System.setProperty("stubs.offline", "true");
        open();
        assertEquals(0, tab(1).getAdapter().getItemCount());
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        // A failed fetch must not leave a cache file behind.
        assertFalse(new File(app.getFilesDir(), "UCstandInLectures").exists());
    }

    @Test
    public void aRefreshWhileTheServiceIsUnreachableKeepsTheCache() throws Exception {
        cache("UCstandInLectures", "Из кэша");
        open();
        RecyclerView rv = tab(1);
        System.setProperty("stubs.offline", "true");
        fragment(1).onOptionsItemSelected(menuItem(R.id.check_upgrades));
        waitFor(() -> rv.getAdapter() != null);
        assertEquals(OFFLINE, ShadowToast.getTextOfLatestToast());
        // The failed refresh leaves the old cache untouched.
        assertEquals(Collections.singletonList("Из кэша"), cached("UCstandInLectures"));
    }

    @Test
    public void aChannelThatIsNotFoundShowsAToast() throws Exception {
        // A channel list with one channel whose url the service does not know; isuser 0 selects
        // lookup by id.
        Files.write(new File(app.getFilesDir(), "main_video.xml").toPath(),
                "<items><item><title>Нет</title><url>UCnoSuchChannel</url><isuser>0</isuser></item></items>".getBytes("UTF-8"));
        open();
        assertEquals(0, tab(1).getAdapter().getItemCount());
        assertEquals("Канал не найден", ShadowToast.getTextOfLatestToast());
    }

    // The favourites

    @Test
    public void noFavouritesShowThePlaceholderWithoutAMenuButton() {
        open();
        RecyclerView rv = tab(0);
        assertEquals(Collections.singletonList("Нет Избранных"), titles(rv));
        // The placeholder row hides its menu button, so it cannot be favourited or shared.
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.bMore).getVisibility());
    }

    @Test
    public void savedFavouritesAreListedAndSearchFiltersThem() {
        // Saved before open, so the favourites tab reads them on creation.
        saveFavourites(video("lect01", LECTURE_1), video("nash02", "Нашид о матери"));
        open();
        RecyclerView rv = tab(0);
        assertEquals(Arrays.asList(LECTURE_1, "Нашид о матери"), titles(rv));
        // A lower-case query must match the capitalised title.
        search("нашид");
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singletonList("Нашид о матери"), titles(rv));
    }

    // A row's menu

    @Test
    public void playNeedsTheYouTubeApp() throws Exception {
        open();
        RecyclerView rv = tab(1);
        // With no app to handle the play intent, a toast is shown and nothing is started.
        click(popup(row(rv, 0)), R.id.play);
        assertEquals("Установите приложение YouTube для просмотра видео", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName youTube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers an activity that accepts ACTION_VIEW in the default category for the
        // vnd.youtube scheme, so the play intent can resolve.
        pm.addActivityIfNotPresent(youTube);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("vnd.youtube");
        pm.addIntentFilterForActivity(youTube, filter);
        click(popup(row(rv, 0)), R.id.play);
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The intent's data is the scheme followed by the video id.
        assertEquals("vnd.youtube:lect01", play.getDataString());
        assertEquals(youTube, play.resolveActivity(app.getPackageManager()));
    }

    @Test
    public void downloadOpensTheBrowserAndShareTheChooser() {
        open();
        RecyclerView rv = tab(1);
        click(popup(row(rv, 0)), R.id.download);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Download opens ACTION_VIEW on an address built from the video's watch page.
        assertEquals("http://sfrom.net/http://youtube.com/watch?v=lect01", browser.getDataString());

        click(popup(row(rv, 0)), R.id.share);
        // Share goes through a chooser that wraps a text/plain intent carrying the watch page
        // address.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Поделиться", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("https://www.youtube.com/watch?v=lect01", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favouriteTogglesFromAChannelAndShowsInTheFavouritesTab() {
        open();
        ListView menu = popup(row(tab(1), 0));
        MenuItem favourite = item(menu, R.id.favorite);
        // The same MenuItem object is checked before and after the click, so the title and star
        // icon must update in place.
        assertFavourite(favourite, false);
        click(menu, R.id.favorite);
        assertFavourite(favourite, true);
        assertEquals(Collections.singletonList("lect01"), favouriteIds());
        assertEquals(Collections.singletonList(LECTURE_1), titles(tab(0)));

        // A new popup is opened to show that the saved state is read back when the menu is built
        // again.
        menu = popup(row(tab(1), 0));
        favourite = item(menu, R.id.favorite);
        assertFavourite(favourite, true);
        click(menu, R.id.favorite);
        assertFavourite(favourite, false);
        // A second toggle removes the video and leaves an empty JSON list in the preferences.
        assertEquals(Collections.emptyList(), favouriteIds());
    }

    @Test
    public void removingAFavouriteInTheFavouritesTabRefreshesIt() {
        saveFavourites(video("lect01", LECTURE_1));
        open();
        RecyclerView rv = tab(0);
        click(popup(row(rv, 0)), R.id.favorite);
        assertEquals(Collections.emptyList(), favouriteIds());
        // Removing the last favourite shows the placeholder row in the same list, without
        // reopening the tab.
        assertEquals(Collections.singletonList("Нет Избранных"), titles(rv));
    }

    // the screen

    private void open() {
        // setup runs the activity through its create, start and resume steps; the pager gets an
        // adapter only once the channel list is loaded.
        activity = Robolectric.buildActivity(videoActivity.class).setup().get();
        waitFor(() -> pager().getAdapter() != null);
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    private Fragment fragment(int position) {
        // Asks the pager's adapter for the fragment at that position.
        return ((FragmentPagerAdapter) pager().getAdapter()).getItem(position);
    }

    /** Selects the tab and returns its list once the list has an adapter. */
    private RecyclerView tab(int position) {
        // The page is selected first so the pager attaches the fragment and creates its view; the
        // wait then needs both the view and its list's adapter.
        pager().setCurrentItem(position);
        Fragment fragment = fragment(position);
        waitFor(() -> fragment.getView() != null && list(fragment).getAdapter() != null);
        return list(fragment);
    }

    private static RecyclerView list(Fragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.rv);
    }

    /** The titles of all rows, each bound as the list binds it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> titles(RecyclerView rv) {
        // Binds a fresh view type 0 holder for every position, so rows that are not laid out are
        // read too; 12 items give 12 holders and 12 titles.
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    /** The row as laid out on the screen. */
    private static View row(RecyclerView rv, int position) {
        // Unlike titles, this needs the holder actually laid out, because the popup is anchored to
        // the on-screen row.
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** An item of the toolbar's menu, as the shown tab's fragment inflated it. */
    private MenuItem menuItem(int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The shown tab's fragment inflates its menu after selection, so the item is polled for
        // before use.
        waitFor(() -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id);
    }

    private void search(String query) {
        ((SearchView) menuItem(R.id.action_search).getActionView()).setQuery(query, false);
    }

    /** Taps the row's menu button and returns the list of the popup menu it shows. */
    private ListView popup(View row) {
        // The popup is found as the latest window the shadow application recorded; its content
        // view is the menu's list.
        row.findViewById(R.id.bMore).performClick();
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static MenuItem item(ListView menu, int id) {
        // Linear scan by item id; an absent id fails the test with an AssertionError naming that
        // id.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            if (item.getItemId() == id) return item;
        }
        throw new AssertionError("no menu item " + id);
    }

    private static void click(ListView menu, int id) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                // Clicks by position with a null view and the position as id, the same path a tap
                // on that entry takes.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    private void assertFavourite(MenuItem item, boolean saved) {
        // Checks the title and the framework's star icon together for the expected state.
        assertEquals(saved ? "Удалить из избранного" : "Добавить в избранное", item.getTitle().toString());
        assertEquals(saved ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off,
                shadowOf(item.getIcon()).getCreatedFromResId());
    }

    private static void waitFor(BooleanSupplier done) {
        // Fails the test if the condition is not reached within 15000 ms.
        assertTrue(device.waitFor(done, 15000));
    }

    // the data

    private static itemVideo video(String id, String title) {
        // The thumbnail address is built from the id.
        return new itemVideo(id, title, "Описание", "https://i.ytimg.com/vi/" + id + "/default.jpg", null, true);
    }

    private void saveFavourites(itemVideo... videos) {
        // commit writes synchronously, so the favourites are stored before the activity reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("FAVORITES_VIDEO", new Gson().toJson(Arrays.asList(videos))).commit();
    }

    private List<String> favouriteIds() {
        List<String> ids = new ArrayList<>();
        // The "[]" default yields an empty list when no favourites were ever saved.
        for (itemVideo video : videos(PreferenceManager.getDefaultSharedPreferences(app).getString("FAVORITES_VIDEO", "[]")))
            ids.add(video.getIdVideo());
        return ids;
    }

    /** Writes a channel's cache file as the fragment does: Gson JSON named after channelUrl. */
    private void cache(String channelUrl, String title) throws Exception {
        // One video with id cached1 and the given title, so a cached row is easy to tell from
        // fetched ones.
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), channelUrl))) {
            writer.write(new Gson().toJson(Collections.singletonList(video("cached1", title))));
        }
    }

    private List<String> cached(String channelUrl) throws Exception {
        List<String> titles = new ArrayList<>();
        // The file is read whole and decoded as UTF-8 before parsing.
        for (itemVideo video : videos(new String(Files.readAllBytes(new File(app.getFilesDir(), channelUrl).toPath()), "UTF-8")))
            titles.add(video.getTitle());
        return titles;
    }

    private static List<itemVideo> videos(String json) {
        // The anonymous TypeToken subclass keeps the List<itemVideo> type, so Gson builds
        // itemVideo objects and not generic maps.
        return new Gson().fromJson(json, new TypeToken<List<itemVideo>>() {}.getType());
    }
}
