/*
 * Tests the full-screen viewer fullImage over the nature.xml feed and over the favourites set.
 * setUp copies the feed into the app's files directory, from where the viewer reads the feed named
 * in its intent. open() then starts the viewer with the nameFile, title and position extras.
 * Favourites live as a string set of image URLs under favImages in the default preferences, and
 * the toolbar star is checked against that set. Saving and sharing are checked in two cases. When
 * the picture is already shown, the file is compared by size and one pixel. When it hasn't loaded
 * yet, the served bytes must arrive unchanged.
 */
package com.apps.iman.imuslim;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.iman.imuslim.activity.fullImage;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import stubs.device;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The image viewer, saving and sharing an image. */
@RunWith(RobolectricTestRunner.class)
public class fullImageTest {
    /**
     * A path, relative to the working directory, to the stub copy of the server folder; images/
     * under it holds the served pictures.
     */
    static final String WWW = "stubs/www/dl.dropboxusercontent.com/s/YOUR_DROPBOX_FOLDER/";
    /**
     * The URL prefix of the images named in nature.xml. Favourites are stored as these full URLs.
     */
    static final String IMAGES = "https://dl.dropboxusercontent.com/s/YOUR_DROPBOX_FOLDER/images/";

    Application app;
    SharedPreferences sp;
    fullImage activity;

    @Before
    public void setUp() throws Exception {
        device.setUp();
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Files.copy throws if the target exists, so each test needs a files directory without
        // nature.xml.
        Files.copy(new File(WWW + "nature.xml").toPath(), new File(app.getFilesDir(), "nature.xml").toPath());
    }

    void open(String nameFile, String title, int position) {
        Intent intent = new Intent(app, fullImage.class)
                .putExtra("nameFile", nameFile).putExtra("title", title).putExtra("position", position);
        // setup() runs create, start and resume. Idling the main looper then runs any work those
        // steps posted.
        activity = Robolectric.buildActivity(fullImage.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the viewer while the hosts are unreachable, so no picture loads, then reconnects. */
    void openUnloaded(String nameFile, String title, int position) {
        // The property is set before setup so the first picture loads fail. It is cleared
        // afterwards so later downloads, such as a save, reach the stubs.
        System.setProperty("stubs.offline", "true");
        open(nameFile, title, position);
        System.clearProperty("stubs.offline");
    }

    /** Waits until the pager's pages show their pictures. */
    void waitForPictures() {
        // Only pages the pager has laid out as children are checked, and each must hold a
        // drawable.
        assertTrue(device.waitFor(() -> {
            for (int i = 0; i < pager().getChildCount(); i++)
                if (((ImageView) pager().getChildAt(i)).getDrawable() == null) return false;
            return true;
        }, 10000));
    }

    /** The saved JPEG holds the served picture: its size and colour. */
    static void assertSamePicture(File served, File saved) throws Exception {
        // Widths and heights must match exactly; colour is compared only at pixel (8,8).
        BufferedImage expected = ImageIO.read(served), actual = ImageIO.read(saved);
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        Color want = new Color(expected.getRGB(8, 8)), got = new Color(actual.getRGB(8, 8));
        // The sum of the channel differences must stay under 16, which allows for JPEG loss. For
        // example, 100,150,200 against 104,148,205 gives 4 + 2 + 5 = 11, which passes.
        assertTrue(got + " for " + want, Math.abs(want.getRed() - got.getRed()) + Math.abs(want.getGreen() - got.getGreen())
                + Math.abs(want.getBlue() - got.getBlue()) < 16);
    }

    /** An item of the menu the viewer's toolbar shows. */
    MenuItem item(int id) {
        // Returns null when the menu lacks the id, and the caller then fails on it.
        return ((Toolbar) activity.findViewById(R.id.toolbar2)).getMenu().findItem(id);
    }

    void favourites(String... urls) {
        // Replaces the whole set. apply() updates the in-memory preferences at once, so the next
        // open sees the new set.
        sp.edit().putStringSet("favImages", new HashSet<>(Arrays.asList(urls))).apply();
    }

    Set<String> favourites() {
        // An absent key reads as an empty set.
        return sp.getStringSet("favImages", Collections.emptySet());
    }

    ViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    Gallery gallery() {
        return activity.findViewById(R.id.gallery);
    }

    void assertStar(boolean on) {
        MenuItem star = item(R.id.addFavorite);
        // Both the checked flag and the icon resource must agree with the expected state.
        assertEquals(on, star.isChecked());
        assertEquals(on ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off,
                shadowOf(star.getIcon()).getCreatedFromResId());
    }

    File saved(String name) {
        // Saved files land in the downloader's default root, under the image's file name.
        return new File(FileDownloadUtils.getDefaultSaveRootPath(), name);
    }

    Uri contentUri(File file) {
        // The authority is the package name plus this suffix. It must match a provider the app
        // declares, or getUriForFile throws.
        return FileProvider.getUriForFile(app, app.getPackageName() + ".com.apps.iman.imuslim.provider", file);
    }

    /** With the permission given, chooses save and presses the dialog's save button. */
    Dialog save() {
        // With the permission granted, the save item opens the dialog instead of requesting the
        // permission, as saveWithoutPermissionRequestsItAndSavesNothing shows.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onOptionsItemSelected(item(R.id.save_fullimage));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bSave).performClick();
        return dialog;
    }

    /**
     * Returns false until a toast exists, so it can be polled before any toast is shown.
     */
    boolean toastStarts(String text) {
        return ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(text);
    }

    Notification lastNotification() {
        // Throws when no notification has been posted.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.get(all.size() - 1);
    }

    // The viewer

    @Test
    public void aFeedFileThatIsGoneClosesTheViewerWithAToast() {
        Intent intent = new Intent(app, fullImage.class).putExtra("nameFile", "gone.xml").putExtra("position", 0);
        // Only create() runs. The missing gone.xml makes the viewer finish at once with a toast.
        activity = Robolectric.buildActivity(fullImage.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertEquals("Не удалось открыть фотографии", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensOnTheFeedAtThePositionWithTitle() {
        open("nature.xml", "Природа", 2);
        assertEquals("Природа", ((Toolbar) activity.findViewById(R.id.toolbar2)).getTitle());
        // nature.xml lists three images, and position 2 selects the last of them in both the pager
        // and the gallery.
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(2, pager().getCurrentItem());
        assertEquals(2, gallery().getSelectedItemPosition());
    }

    @Test
    public void pagerAndGalleryMoveTogetherAndStarFollows() {
        // Only nature1.png, the first image, is a favourite, so the star is off at position 2 and
        // on at position 0.
        favourites(IMAGES + "nature1.png");
        open("nature.xml", "Природа", 2);
        assertStar(false);
        pager().setCurrentItem(0);
        assertEquals(0, gallery().getSelectedItemPosition());
        assertStar(true);
        // A click on gallery item 1 moves the pager too, so the link works both ways.
        gallery().performItemClick(null, 1, 1);
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void starTogglesTheImageInFavourites() {
        open("nature.xml", "Природа", 1);
        // Position 1 is nature2.png; a second press removes it again.
        activity.onOptionsItemSelected(item(R.id.addFavorite));
        assertEquals(Collections.singleton(IMAGES + "nature2.png"), favourites());
        assertStar(true);
        activity.onOptionsItemSelected(item(R.id.addFavorite));
        assertTrue(favourites().isEmpty());
        assertStar(false);
    }

    // Saving an image

    @Test
    public void saveWithoutPermissionRequestsItAndSavesNothing() {
        open("nature.xml", "Природа", 0);
        activity.onOptionsItemSelected(item(R.id.save_fullimage));
        // Without the permission, only the request is made: there is no dialog and no file.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(saved("nature1.png").exists());
    }

    @Test
    public void rationaleIsShownBeforeTheRequest() {
        open("nature.xml", "Природа", 0);
        // When a rationale is due, the explanation dialog comes first, and no request is made
        // until its positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.onOptionsItemSelected(item(R.id.save_fullimage));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Требуется разрешение на скачивание фото и изменение пути скачивания фотографий",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void saveWritesTheShownPictureWithToastAndNotification() throws Exception {
        open("nature.xml", "Природа", 0);
        waitForPictures();
        Dialog dialog = save();
        // The dialog shows the save_path string, a space, then the default save root.
        assertEquals(activity.getString(R.string.save_path) + " " + FileDownloadUtils.getDefaultSaveRootPath(),
                ((TextView) dialog.findViewById(R.id.tvSavePath)).getText().toString());
        assertTrue(toastStarts("Картинка успешно сохранена"));
        File file = saved("nature1.png");
        // The shown picture is written anew, so it is compared by size and colour rather than by
        // bytes.
        assertSamePicture(new File(WWW + "images/nature1.png"), file);
        assertSavedNotificationOpens(file);
    }

    @Test
    public void saveBeforeThePictureLoadsDownloadsIt() throws Exception {
        openUnloaded("nature.xml", "Природа", 0);
        save();
        assertTrue(device.waitFor(() -> toastStarts("Картинка успешно сохранена"), 10000));
        File file = saved("nature1.png");
        // The picture never loaded, so the file comes straight from the server and must match byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(new File(WWW + "images/nature1.png").toPath()), Files.readAllBytes(file.toPath()));
        assertSavedNotificationOpens(file);
    }

    void assertSavedNotificationOpens(File file) {
        // The success notification must open the saved file through its content URI and grant read
        // access to the app that shows it.
        Notification notification = lastNotification();
        assertEquals(activity.getString(R.string.download_success), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(contentUri(file), view.getData());
        assertTrue("the viewer may read it", (view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void saveFailingShowsErrorToastAndNotification() {
        // The favourites feed holds one URL that the stubs don't serve, so the download fails.
        favourites(IMAGES + "missing.png");
        open("favorites", "Избранное", 0);
        save();
        assertTrue(device.waitFor(() -> toastStarts("Произошла ошибка:"), 10000));
        assertEquals("Ошибка скачивания", lastNotification().extras.getString(Notification.EXTRA_TITLE));
        // A failed save leaves no file behind.
        assertFalse(saved("missing.png").exists());
    }

    // Sharing an image

    @Test
    public void shareSendsTheShownPictureThroughAChooser() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        open("nature.xml", "Природа", 1);
        waitForPictures();
        // Sharing writes the picture to the save root first, then sends that file.
        activity.onOptionsItemSelected(item(R.id.share_fullimage));
        File file = saved("nature2.png");
        assertSamePicture(new File(WWW + "images/nature2.png"), file);
        assertSharedThroughChooser(shadowOf(activity).getNextStartedActivity(), file);
    }

    @Test
    public void shareBeforeThePictureLoadsDownloadsItThenSendsIt() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        openUnloaded("nature.xml", "Природа", 1);
        activity.onOptionsItemSelected(item(R.id.share_fullimage));
        // peekNextStartedActivity leaves the intent queued, so the later getNextStartedActivity
        // still returns it.
        assertTrue(device.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        File file = saved("nature2.png");
        assertArrayEquals(Files.readAllBytes(new File(WWW + "images/nature2.png").toPath()), Files.readAllBytes(file.toPath()));
        assertSharedThroughChooser(shadowOf(activity).getNextStartedActivity(), file);
    }

    void assertSharedThroughChooser(Intent chooser, File file) {
        // The share intent reaches the chooser as EXTRA_INTENT. Its stream is the content URI of
        // the saved file, not a file path.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(contentUri(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
