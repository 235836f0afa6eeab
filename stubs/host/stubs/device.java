/*
 * Stand-in for the device under the app, on Robolectric: starts the server stand-in, gives the
 * downloader its service (Robolectric answers bindService with no binder), lets MediaPlayer
 * "play" any source, and runs the main looper while background work finishes.
 */
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.Looper;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class device {
    /** One service per sandbox: its statics outlive a test, and a second one drops callbacks. */
    private static IBinder downloader;

    public static void setUp() throws Exception {
        server.start();
        // Each test starts with the hosts reachable.
        System.clearProperty("stubs.offline");
        Application app = RuntimeEnvironment.getApplication();
        if (downloader == null) {
            Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
            downloader = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent)
                    .create().get().onBind(intent);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), downloader);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SharedMainProcessService.class), downloader);
        // A device creates the content providers (Picasso's among them) as the app starts;
        // Robolectric does so on first use.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // Every source plays for a minute: the registration a real device does by decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Runs the main looper in 10 ms steps until done holds; false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
