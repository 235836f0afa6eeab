/*
 * Stand-in for the device under the app, on Robolectric: starts the server stand-in, gives the
 * downloader its service (Robolectric answers bindService with no binder), sends Picasso's
 * requests for the stand-in's hosts to it (OkHttp does not use the URL handler), lets MediaPlayer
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

import com.liulishuo.filedownloader.FileDownloadMessageStation;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import static org.robolectric.Shadows.shadowOf;

public class device {
    /** One service per sandbox: its statics outlive a test, and a second one drops callbacks. */
    private static IBinder downloader;
    /** Picasso's client: sends the stand-in's hosts to it, as the URL handler does (OkHttp does not use that). */
    private static final OkHttpClient pictures = new OkHttpClient.Builder().addInterceptor(chain -> {
        HttpUrl url = chain.request().url();
        if (!server.HOSTS.contains(url.host())) return chain.proceed(chain.request());
        String query = url.encodedQuery() == null ? "" : "?" + url.encodedQuery();
        return chain.proceed(chain.request().newBuilder().url(server.local(url.host(), url.encodedPath() + query)).build());
    }).build();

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
        // Each test starts as the app does, with a Picasso of its own: the last test's one goes
        // with its pictures in memory and the messages it delayed, which would hold up this
        // test's pictures as Robolectric sets the clock back.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Picasso.setSingletonInstance(new Picasso.Builder(app).downloader(new OkHttp3Downloader(pictures)).build());
        // Robolectric also drops the messages the last test left on the main looper, among them
        // FileDownloader's delayed hand-over of callbacks: its station would wait for that one
        // forever and hold back every later callback. A new app process starts with it empty.
        for (String name : new String[]{"disposingList", "waitingQueue"}) {
            Field queue = FileDownloadMessageStation.class.getDeclaredField(name);
            queue.setAccessible(true);
            ((Collection<?>) queue.get(FileDownloadMessageStation.getImpl())).clear();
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
