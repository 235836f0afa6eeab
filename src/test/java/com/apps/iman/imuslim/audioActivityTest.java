/*
 * Checks the Audio screen on a first download, on a kept lectures file, and with the server
 * unreachable. open() builds the activity and polls until both tab fragments exist, the reciter
 * preference key is stored and both lists have rows, so tests that use it see a fully built
 * screen. tab() and list() are shared with the tests of each tab. Two tests set the stubs.offline
 * system property to run the screen without the server.
 */
package com.apps.iman.imuslim;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.apps.iman.imuslim.activity.audioActivity;
import com.apps.iman.imuslim.fragments.QuranFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Audio section fetches the lectures list, then shows the tabs Quran and Lectures. */
@RunWith(RobolectricTestRunner.class)
public class audioActivityTest {

    /** Opens Audio and waits until both tabs are built and the reciter spinner has settled. */
    static audioActivity open() {
        // The condition combines fragments, a preference key and list rows because they appear at
        // different times. Up to 15000 ms are allowed.
        audioActivity activity = Robolectric.buildActivity(audioActivity.class).setup().get();
        assertTrue("tabs", device.waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 2
                && audioActivity.sp.contains(QuranFragment.SP_QURAN_CHTEC)
                && list(tab(activity, 0)).getChildCount() > 0 && list(tab(activity, 1)).getChildCount() > 0, 15000));
        return activity;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(audioActivity activity, int index) {
        return (T) activity.getSupportFragmentManager().getFragments().get(index);
    }

    static ListView list(Fragment fragment) {
        // Both tabs' layouts are expected to hold a ListView with the id listView. getView() is
        // null before the fragment's view is created.
        return fragment.getView().findViewById(R.id.listView);
    }

    @Before
    public void setUp() throws Exception {
        device.setUp();
    }

    private static File lectures(audioActivity activity) {
        // The place where the downloaded lectures list is expected to be kept.
        return new File(activity.getFilesDir(), "audioLections.xml");
    }

    @Test
    public void downloadsTheLecturesListThenShowsQuranAndLecturesTabs() {
        audioActivity activity = open();
        // The list is stored before the tabs are shown.
        assertTrue(lectures(activity).exists());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Коран", tabs.getTabAt(0).getText().toString());
        assertEquals("Лекции", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void aKeptListOpensTheTabsWithoutTheServer() {
        // The first open stores the list. It is then finished, so the second open is a fresh
        // screen that reads that file while offline.
        open().finish();
        System.setProperty("stubs.offline", "true");
        assertEquals(2, open().<TabLayout>findViewById(R.id.tab_layout).getTabCount());
    }

    @Test
    public void offlineShowsTheFailureToastAndNoTabs() {
        System.setProperty("stubs.offline", "true");
        audioActivity activity = Robolectric.buildActivity(audioActivity.class).setup().get();
        // Only the failure toast is awaited. The pager adapter stays unset and no file is written.
        assertTrue(device.waitFor(() -> ShadowToast.getLatestToast() != null, 15000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не удалось скачать список лекций"));
        assertNull(activity.<ViewPager>findViewById(R.id.pager).getAdapter());
        assertFalse(lectures(activity).exists());
    }
}
