/*
 * The start example (stubs/, see README): starts the data server and live-departure API stand-ins
 * on loopback, points the app's settings at them and launches the app under Robolectric as the
 * launcher would: SplashScreenActivity, then each activity that it starts, as Android would, until
 * MainActivity shows. It prints the screen reached and its visible texts.
 * Run it with: mvn -q test -Dtest=StartApp
 */
package com.evdevex.bus31.stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evdevex.bus31.app.MainActivity;
import com.evdevex.bus31.app.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        DataServer dataServer = new DataServer();
        TisseoServer tisseoServer = new TisseoServer();
        System.setProperty(DataServer.PROPERTY, dataServer.url());
        System.setProperty(TisseoServer.PROPERTY, tisseoServer.url());
        try {
            Activity activity = launch();
            View content = activity.findViewById(android.R.id.content);
            Host.await(() -> {
                ListView routes = content.findViewById(android.R.id.list);
                return routes != null && routes.getChildCount() > 0;
            });
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            for (String text : Host.visibleTexts(content)) {
                System.out.println("  " + text);
            }
        } finally {
            dataServer.stop();
            tisseoServer.stop();
        }
    }

    /**
     * Starts the launcher activity, then each activity that it starts, until MainActivity shows.
     */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        while (!(activity instanceof MainActivity)) {
            Activity current = activity;
            intent = Host.await(() -> shadowOf(current).getNextStartedActivity());
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        }
        return activity;
    }
}
