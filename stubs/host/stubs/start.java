/*
 * The app's start on its host, Robolectric, with the stand-ins running: opens the launcher and
 * prints what the screen shows. -Dtap=a,b,... taps the views with those texts one after another
 * (buttons, drawer items, tabs, rows), following each screen a tap opens, and prints each screen.
 * Run: mvn -q test -Dtest=start [-Dtap=Фото]
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.iman.imuslim.activity.mainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class start {

    @Test
    public void run() throws Exception {
        device.setUp();
        Activity screen = Robolectric.buildActivity(mainActivity.class).setup().get();
        print(screen);
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty()) continue;
            System.out.println("\n>>> tap \"" + tap + "\"");
            View view = find(screen.getWindow().getDecorView(), tap);
            if (view == null) {
                System.out.println("(nothing shows \"" + tap + "\")");
                continue;
            }
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else if (!view.performClick() && view.getParent() instanceof View) {
                ((View) view.getParent()).performClick();
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } else if (next != null) {
                System.out.println("(started " + next + ")");
            }
            print(screen);
        }
    }

    /**
     * Lets downloads and other background work finish, ends scrolls (a tapped tab's page) as the
     * frames a device draws would, then prints the screen's texts.
     */
    static void print(Activity screen) {
        device.waitFor(() -> false, 3000);
        for (int frame = 0; frame < 2; frame++) {
            computeScroll(screen.getWindow().getDecorView());
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("=== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
        print(screen.getWindow().getDecorView(), "");
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) computeScroll(group.getChildAt(i));
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + " ");
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
