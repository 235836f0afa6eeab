/*
 * Drives the launcher and the section drawer through Robolectric and checks which screen each
 * choice starts and whether the current screen finishes. Each test builds fresh activities with
 * setup(), so every check starts on a resumed screen. select() opens a section, fires a drawer
 * item straight at its listener and returns the screen, so the caller can read the intent it
 * started from its shadow. Started intents wait in a queue, so each getNextStartedActivity call
 * takes the next one, or null when the screen started none. Back is checked by opening the drawer,
 * stepping its close, then pressing back again.
 */
package com.apps.iman.imuslim.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.apps.iman.imuslim.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher and the section drawer, as photoActivity and the other sections wire it.
 */
@RunWith(RobolectricTestRunner.class)
public class mainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Called before every test, so each one starts from the state the device stubs prepare.
        device.setUp();
    }

    @Test
    public void launcherOpensEachSection() {
        // setup() takes the launcher through create, start and resume, so its buttons are laid out
        // and clickable.
        Activity launcher = Robolectric.buildActivity(mainActivity.class).setup().get();
        int[] buttons = {R.id.bPhotos, R.id.bVideos, R.id.bAudio};
        Class<?>[] sections = {photoActivity.class, videoActivity.class, audioActivity.class};
        // The arrays are parallel: button i must start section i, so a new button needs an entry
        // in both at the same index.
        for (int i = 0; i < buttons.length; i++) {
            launcher.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // intent its own click started.
            assertEquals(sections[i].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
        // Opening sections leaves the launcher running beneath them.
        assertFalse(launcher.isFinishing());
    }

    /** Selects a drawer item on a new screen of the section and gives the screen. */
    private <T extends Activity & NavigationView.OnNavigationItemSelectedListener> T select(Class<T> section, int itemId) {
        // The two bounds let the helper call onNavigationItemSelected directly on the screen,
        // without touching the drawer UI. The following assert requires the handler to report the
        // item as handled.
        T activity = Robolectric.buildActivity(section).setup().get();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertTrue(activity.onNavigationItemSelected(nav.getMenu().findItem(itemId)));
        return activity;
    }

    @Test
    public void drawerSwitchesSectionsAndReturnsToMain() {
        // Choosing main from a section finishes that section.
        assertTrue(select(photoActivity.class, R.id.main).isFinishing());
        // Choosing the section already shown starts nothing and keeps the screen open.
        Activity photos = select(photoActivity.class, R.id.nav_photos);
        assertNull(shadowOf(photos).getNextStartedActivity());
        assertFalse(photos.isFinishing());
        // Choosing another section starts it and finishes the current screen.
        Activity toVideos = select(photoActivity.class, R.id.nav_videos);
        assertEquals(videoActivity.class.getName(), shadowOf(toVideos).getNextStartedActivity().getComponent().getClassName());
        assertTrue(toVideos.isFinishing());
        Activity toAudio = select(photoActivity.class, R.id.nav_audio);
        assertEquals(audioActivity.class.getName(), shadowOf(toAudio).getNextStartedActivity().getComponent().getClassName());
        assertTrue(toAudio.isFinishing());

        // The same three rules are checked again from videoActivity and audioActivity.
        Activity videos = select(videoActivity.class, R.id.nav_videos);
        assertNull(shadowOf(videos).getNextStartedActivity());
        assertFalse(videos.isFinishing());
        Activity toPhotos = select(audioActivity.class, R.id.nav_photos);
        assertEquals(photoActivity.class.getName(), shadowOf(toPhotos).getNextStartedActivity().getComponent().getClassName());
        assertTrue(toPhotos.isFinishing());
        assertTrue(select(audioActivity.class, R.id.main).isFinishing());
    }

    @Test
    public void drawerLinksOpenViewIntentsAndShareUsesChooser() {
        // links and urls are parallel: item i must open URL i.
        int[] links = {R.id.nav_vkInfo, R.id.nav_telegram, R.id.nav_site, R.id.nav_other_apps};
        String[] urls = {"https://vk.com/exampleapps", "https://t.me/exampleapps", "http://www.exampleapps.example",
                "https://play.google.com/store/apps/dev?id=DEVELOPER_ID"};
        // With the raw cast, the compiler no longer checks that the section implements the
        // listener.
        for (Class<? extends Activity> section : new Class[]{photoActivity.class, videoActivity.class}) {
            for (int i = 0; i < links.length; i++) {
                // Each link is tried on a new screen, since the intent queue and the finishing
                // state belong to one activity.
                Intent intent = shadowOf(select((Class) section, links[i])).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(urls[i], intent.getDataString());
            }
            // Share wraps an ACTION_SEND intent, carried as EXTRA_INTENT, in a chooser, with the
            // about_app string as its text, and leaves the section open.
            Activity sharing = select((Class) section, R.id.nav_share);
            Intent chooser = shadowOf(sharing).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(sharing.getString(R.string.about_app), send.getStringExtra(Intent.EXTRA_TEXT));
            assertFalse(sharing.isFinishing());
        }
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        for (Class<? extends Activity> section : new Class[]{photoActivity.class, audioActivity.class}) {
            Activity activity = Robolectric.buildActivity(section).setup().get();
            final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            // The false argument opens the drawer without animation.
            drawer.openDrawer(GravityCompat.START, false);
            // Idling the main looper runs the work the open posted before back is pressed.
            shadowOf(Looper.getMainLooper()).idle();
            // This first back must close the drawer, not the screen.
            activity.onBackPressed();
            // The drawer slides shut frame by frame (computeScroll is a frame's step), then settles.
            assertTrue(device.waitFor(() -> {
                drawer.computeScroll();
                return !drawer.isDrawerVisible(GravityCompat.START);
            }, 10000));
            // Runs what the settled close posted before the screen state is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(activity.isFinishing());
            // With the drawer shut, a second back finishes the screen.
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }
}
