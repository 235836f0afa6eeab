/*
 * Tests the Lectures tab against lecture files served by the stubs. setUp opens Audio through
 * audioActivityTest.open and keeps the second tab and its list, so each test starts with rows
 * already laid out. Playback and download checks reuse helpers from quranFragmentTest. save()
 * walks the download path: permission, the row's download button, the dialog's save button, then
 * the toast that ends it.
 */
package com.apps.iman.imuslim;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.iman.imuslim.activity.audioActivity;
import com.apps.iman.imuslim.fragments.audioLectionsFragment;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.device;

import static com.apps.iman.imuslim.quranFragmentTest.assertPlays;
import static com.apps.iman.imuslim.quranFragmentTest.download;
import static com.apps.iman.imuslim.quranFragmentTest.grant;
import static com.apps.iman.imuslim.quranFragmentTest.icon;
import static com.apps.iman.imuslim.quranFragmentTest.player;
import static com.apps.iman.imuslim.quranFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Lectures tab of Audio. */
@RunWith(RobolectricTestRunner.class)
public class audioLectionsFragmentTest {
    /**
     * The base of the lecture URLs the player is expected to receive; a file name is appended to
     * it.
     */
    private static final String LECTIONS = "https://dl.dropboxusercontent.com/s/YOUR_DROPBOX_FOLDER/lections/";
    private audioActivity activity;
    private audioLectionsFragment lections;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        device.setUp();
        activity = audioActivityTest.open();
        lections = audioActivityTest.tab(activity, 1);
        list = audioActivityTest.list(lections);
    }

    /**
     * Reads the title shown in a laid-out row. row is a child index, so it counts only rows that
     * are laid out.
     */
    private String title(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Starts the save of a row's lecture and waits for the download's toast. */
    private ImageView save(int row) {
        // Permission is granted before the row's download button is pressed.
        grant();
        ImageView button = download(list, row);
        Button save = ShadowDialog.getLatestDialog().findViewById(R.id.bSave);
        // The label shows that the lecture dialog was opened.
        assertEquals("Скачать лекцию", save.getText().toString());
        save.performClick();
        // Both success and failure end in a toast, so callers read its text to tell them apart.
        assertTrue(device.waitFor(() -> ShadowToast.getLatestToast() != null, 15000));
        return button;
    }

    @Test
    public void lecturesAreSortedByTitle() {
        // The order is alphabetical by the Cyrillic titles: М before Н before Т.
        assertEquals(3, list.getChildCount());
        assertEquals("Милосердие", title(0));
        assertEquals("Намаз", title(1));
        assertEquals("Терпение", title(2));
    }

    @Test
    public void searchNarrowsTheListAndATapPlaysTheRowFound() {
        // The Lectures tab is selected so the toolbar shows this fragment's search item, which may
        // only appear after the menu is rebuilt; hence the wait.
        activity.<TabLayout>findViewById(R.id.tab_layout).getTabAt(1).select();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(device.waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null, 3000));
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // An upper-case query still matches Намаз, so filtering ignores case. false types the
        // query without submitting it.
        search.setQuery("НАМ", false);
        // Both the adapter count and the laid-out rows must drop to one before the row is read.
        assertTrue(device.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1, 3000));
        assertEquals("Намаз", title(0));
        // The filtered row 0 plays lection1.mp3, the same file as row 1 of the full list, so a tap
        // uses the filtered position.
        tap(list, 0);
        assertPlays(lections, LECTIONS + "lection1.mp3");
    }

    @Test
    public void aTapPlaysTheLecture() {
        tap(list, 1);
        // The tapped row stays checked while it plays.
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(lections).getState());
        assertPlays(lections, LECTIONS + "lection1.mp3");
    }

    @Test
    public void leavingTheScreenReleasesThePlayer() {
        quranFragmentTest.assertLeavingReleasesThePlayer(activity, lections, 1);
    }

    @Test
    public void anHourLongLectureShowsItsHoursInAHalfHourZone() {
        // 75 minutes come out as 1:15:00: 75 / 60 gives 1 hour, and 75 mod 60 gives 15 minutes.
        assertEquals("1:15:00", quranFragmentTest.durationOfA75MinuteTrack(1));
    }

    @Test
    public void downloadSavesTitleMp3() {
        // Row 1 is Намаз, so the file is named after its title plus .mp3 and sits in the default
        // save root.
        ImageView button = save(1);
        assertEquals(activity.getString(R.string.downloading_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(FileDownloadUtils.getDefaultSaveRootPath(), "Намаз.mp3").length() > 0);
        // The notification of the saved file is checked by quranFragmentTest's rule for the
        // player.
        quranFragmentTest.assertPlayerMayRead(quranFragmentTest.notification());
        // The row's button switches to the downloaded icon.
        assertEquals(R.drawable.ic_downloaded, icon(button));
    }

    @Test
    public void aLectureMissingOnTheServerGivesTheErrorToast() {
        // Row 0, Милосердие, has no file on the stub server, so the save ends in the error toast.
        save(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.downloading_error)));
    }
}
