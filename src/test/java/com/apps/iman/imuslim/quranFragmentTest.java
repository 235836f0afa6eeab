/*
 * Drives the Quran tab of the Audio screen under Robolectric. setUp opens the activity through
 * audioActivityTest and takes the fragment of tab 0 and its ListView. Each test taps rows or
 * buttons, then checks the shadow MediaPlayer, the checked row, button icons, toasts, saved
 * preferences or files. The static helpers at the top are package-visible so other tests can reuse
 * them: they reach the fragment's player through its private field mp and pause briefly after each
 * click so posted work can run. The download tests grant the storage permission, press the
 * dialog's save button and wait up to 15 s for the toast, the file and notification 1.
 */
package com.apps.iman.imuslim;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.iman.imuslim.activity.audioActivity;
import com.apps.iman.imuslim.fragments.QuranFragment;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.TimeZone;

import stubs.device;

import static android.os.Looper.getMainLooper;
import static com.apps.iman.imuslim.audioActivityTest.list;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Quran player and downloading a surah, on the Quran tab of Audio. */
@RunWith(RobolectricTestRunner.class)
public class quranFragmentTest {
    /**
     * Stream prefix for the default reciter; a surah's URL appends its number and ".mp3", so row 1
     * (surah 2) plays SURAH + "2.mp3".
     */
    private static final String SURAH = "https://audio.example.com/quran/abdulazeez_al-ahmad/00";
    private audioActivity activity;
    private QuranFragment quran;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        device.setUp();
        activity = audioActivityTest.open();
        quran = audioActivityTest.tab(activity, 0);
        list = list(quran);
    }

    // --- helpers shared with the lectures tests ---

    static void tap(ListView list, int position) {
        // getChildAt counts only laid-out rows, so the adapter position becomes a child index:
        // position 5 with first visible row 3 gives child 2. The same number serves as both
        // position and id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        // The condition never holds, so only the 100 ms timeout ends the wait, which gives the
        // click's posted work time to run before the test checks anything.
        device.waitFor(() -> false, 100);
    }

    static void click(View root, int id) {
        // The view with this id must exist under root, or findViewById returns null and the click
        // throws.
        root.findViewById(id).performClick();
        device.waitFor(() -> false, 100);
    }

    static int icon(ImageView view) {
        // Gives the resource id the shown drawable was created from, so tests can compare it with
        // R.drawable ids; it reflects the last icon set on the view.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static ShadowMediaPlayer player(Object fragment) {
        // Reads the private field mp by reflection, so renaming that field breaks every test that
        // uses this helper. Taking Object lets it serve any fragment that keeps its player under
        // that name.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(fragment, "mp"));
    }

    static void assertPlays(Object fragment, String path) {
        // Compares the data source the shadow player recorded with one built from the same string,
        // so a local file path and a stream URL are checked the same way.
        assertEquals("plays " + path, DataSource.toDataSource(path), player(fragment).getDataSource());
    }

    /** Taps the download button of a visible row; returns it. */
    static ImageView download(ListView list, int position) {
        // position is used directly as a child index, so it must be a laid-out row. There is no
        // wait after the click: callers check the dialog or permission request at once.
        ImageView button = list.getChildAt(position).findViewById(R.id.bDownload);
        button.performClick();
        return button;
    }

    static void grant() {
        // With the write permission granted on the shadow application, the download button opens
        // its dialog instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted with id 1; both the success and the failure download
        // tests expect their result under that id.
        return shadowOf(manager).getNotification(1);
    }

    private View bar() {
        return quran.getView().findViewById(R.id.relLayout);
    }

    private String surahFile(int n) {
        // Where a downloaded surah is expected: the downloader's default root, then "1surah", the
        // number and ".mp3", so surah 1 maps to root + "1surah1.mp3".
        return FileDownloadUtils.getDefaultSaveRootPath() + "1surah" + n + ".mp3";
    }

    // --- The player ---

    @Test
    public void rowsCarryTheSurahTitles() {
        // 114 rows, one per surah, with row 0 holding the first.
        assertEquals(114, list.getAdapter().getCount());
        assertEquals("1   | Аль-Фатиха | Открывающая",
                ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void aTapStreamsTheSurahAndMarksTheRow() {
        tap(list, 1);
        // A single tap both checks the row and starts the player on the streamed URL.
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(quran).getState());
        assertPlays(quran, SURAH + "2.mp3");
        assertEquals(R.drawable.ic_new_pause, icon(quran.getView().findViewById(R.id.pause)));
    }

    @Test
    public void aDownloadedSurahPlaysFromItsFile() throws Exception {
        // An empty file at the expected path is enough for the fragment to prefer it over the
        // stream.
        assertTrue(new File(surahFile(1)).createNewFile());
        tap(list, 0);
        assertPlays(quran, surahFile(1));
    }

    @Test
    public void leavingTheScreenReleasesThePlayer() {
        assertLeavingReleasesThePlayer(activity, quran, 0);
    }

    /** Plays the row, then leaves the screen as a rotation does: the player must be released. */
    static void assertLeavingReleasesThePlayer(audioActivity activity, Fragment fragment, int row) {
        tap(list(fragment), row);
        // Taken before recreate so the old player is the one checked, not one the new fragment
        // creates.
        ShadowMediaPlayer player = player(fragment);
        // recreate destroys the activity and builds a new one, as a rotation does; idling the main
        // looper runs the queued lifecycle callbacks before the state is read.
        activity.recreate();
        shadowOf(getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void anHourLongSurahShowsItsHoursInAHalfHourZone() {
        assertEquals("1:15:00", durationOfA75MinuteTrack(0));
    }

    /** Opens Audio again in a zone half an hour off UTC and plays row 0 of the tab, 75 minutes long. */
    static String durationOfA75MinuteTrack(int tab) {
        // The old default zone is restored in finally, so a failing assertion does not leave later
        // tests running in the changed zone.
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30. If the duration were formatted as a time of day in the default
        // zone, that offset would show in the text instead of 1:15:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // Every data source then reports 75 * 60000 = 4,500,000 ms, which is 1 h 15 min, with
            // no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75 * 60000, 0));
            // A fresh activity is opened so the new zone and media info apply from the start.
            Fragment fragment = audioActivityTest.tab(audioActivityTest.open(), tab);
            tap(list(fragment), 0);
            return ((TextView) fragment.getView().findViewById(R.id.time)).getText().toString();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void playButtonPausesAndResumes() {
        tap(list, 0);
        // The same button toggles between pause and play, and its icon switches with the state.
        click(quran.getView(), R.id.pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player(quran).getState());
        assertEquals(R.drawable.ic_new_play, icon(quran.getView().findViewById(R.id.pause)));
        click(quran.getView(), R.id.pause);
        assertEquals(ShadowMediaPlayer.State.STARTED, player(quran).getState());
        assertEquals(R.drawable.ic_new_pause, icon(quran.getView().findViewById(R.id.pause)));
    }

    @Test
    public void nextAndPreviousMoveAlongTheList() {
        tap(list, 0);
        // next and prev move the checked row and reload the player with that row's source.
        click(quran.getView(), R.id.next);
        assertEquals(1, list.getCheckedItemPosition());
        assertPlays(quran, SURAH + "2.mp3");
        click(quran.getView(), R.id.prev);
        assertEquals(0, list.getCheckedItemPosition());
        assertPlays(quran, SURAH + "1.mp3");
    }

    @Test
    public void theEndsOfTheListShowToasts() {
        tap(list, 0);
        // prev on row 0 stays put and shows the first-surah toast. next on row 113, the last of
        // 114, shows the last-surah toast and leaves row 113 checked.
        click(quran.getView(), R.id.prev);
        assertEquals(activity.getString(R.string.this_first_quran_audio), ShadowToast.getTextOfLatestToast());
        tap(list, 113);
        click(quran.getView(), R.id.next);
        assertEquals(activity.getString(R.string.this_last_quran_audio), ShadowToast.getTextOfLatestToast());
        assertEquals(113, list.getCheckedItemPosition());
    }

    @Test
    public void repeatCyclesOffAllOneOff() {
        ImageView repeat = quran.getView().findViewById(R.id.repeat);
        // Each click moves to the next mode and stores it under sp_repeat_mp3. The order starts at
        // all, so the mode is expected to start at off, and three clicks bring it back.
        String[] modes = {"all", "one", "off"};
        int[] icons = {R.drawable.ic_repeat_pressed, R.drawable.ic_repeat_one, R.drawable.ic_repeat};
        for (int i = 0; i < 3; i++) {
            click(quran.getView(), R.id.repeat);
            assertEquals(modes[i], audioActivity.sp.getString("sp_repeat_mp3", null));
            assertEquals(icons[i], icon(repeat));
        }
    }

    @Test
    public void anotherReciterIsKeptAndSwapsTheList() {
        Spinner spinner = quran.getView().findViewById(R.id.spinner);
        // 63 reciters are offered in the spinner.
        assertEquals(63, spinner.getAdapter().getCount());
        spinner.setSelection(0);
        // The getInt default of 1 differs from the expected 0, so the wait cannot pass before the
        // choice is written. It polls up to 2000 ms because the selection is handled after
        // setSelection returns.
        device.waitFor(() -> audioActivity.sp.getInt(QuranFragment.SP_QURAN_CHTEC, 1) == 0, 2000);
        assertEquals(0, audioActivity.sp.getInt(QuranFragment.SP_QURAN_CHTEC, 1));
        // Choosing reciter 0 also swaps the adapter's URLs for that reciter's; item 0 ends in
        // 001.mp3.
        assertEquals("https://audio.example.com/quran/abdulmun3im_abdulmubdi2/001.mp3", list.getAdapter().getItem(0));
    }

    @Test
    public void hideFoldsTheBarIntoTheButtonAndTheButtonUnfoldsIt() {
        click(quran.getView(), R.id.hide);
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(View.VISIBLE, quran.getView().findViewById(R.id.fabPlay).getVisibility());
        // The opposite defaults (false here, true below) make each check pass only if the key was
        // actually written.
        assertTrue(audioActivity.sp.getBoolean("SP_SHOW_FAB", false));
        click(quran.getView(), R.id.fabPlay);
        assertEquals(View.VISIBLE, bar().getVisibility());
        // The button is hidden only after a delay, so this polls up to 2000 ms instead of checking
        // at once.
        assertTrue(device.waitFor(() -> quran.getView().findViewById(R.id.fabPlay).getVisibility() != View.VISIBLE, 2000));
        assertFalse(audioActivity.sp.getBoolean("SP_SHOW_FAB", true));
    }

    // --- Downloading a surah ---

    @Test
    public void withoutPermissionOnlyAsksForIt() {
        // Without the write permission, the button only asks for it and opens no dialog.
        download(list, 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void theDialogDownloadsTheSurahAndMarksTheRow() {
        grant();
        ImageView button = download(list, 0);
        Button save = ShadowDialog.getLatestDialog().findViewById(R.id.bSave);
        assertEquals("Скачать суру №1", save.getText().toString());
        save.performClick();
        // The first toast marks the end of the download either way; the next line checks that it
        // is the success one.
        assertTrue(device.waitFor(() -> ShadowToast.getLatestToast() != null, 15000));
        assertEquals(activity.getString(R.string.downloading_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(surahFile(1)).length() > 0);
        assertEquals(activity.getString(R.string.downloading_success),
                notification().extras.getString(Notification.EXTRA_TITLE));
        // The notification's tap intent must carry the read-URI grant so the app that plays the
        // file can open it.
        assertPlayerMayRead(notification());
        assertEquals(R.drawable.ic_downloaded, icon(button));
    }

    static void assertPlayerMayRead(Notification notification) {
        Intent play = shadowOf(notification.contentIntent).getSavedIntent();
        // Tests the single flag bit with a mask, since other flags may be set as well.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aDownloadEndingAfterTheScreenIsLeftIsKept() {
        grant();
        download(list, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.bSave).performClick();
        // Leaves the screen while the download runs; the file must still be completed.
        activity.recreate();
        assertTrue(device.waitFor(() -> new File(surahFile(1)).length() > 0, 15000));
        // A never-true condition with a 1000 ms budget only lets another second pass after the
        // file appears, before the test ends.
        device.waitFor(() -> false, 1000);
    }

    @Test
    public void aSurahMissingOnTheServerGivesTheErrorToast() {
        grant();
        // Row 2 (surah 3) is expected to be absent on the server the tests download from.
        download(list, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.bSave).performClick();
        assertTrue(device.waitFor(() -> ShadowToast.getLatestToast() != null, 15000));
        // startsWith, because the toast may add details after the error text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.downloading_error)));
        assertEquals(activity.getString(R.string.downloading_error),
                notification().extras.getString(Notification.EXTRA_TITLE));
    }
}
