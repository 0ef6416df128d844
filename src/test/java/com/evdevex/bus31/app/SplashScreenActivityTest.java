/*
 * Checks how the splash screen imports the network database from a local DataServer, which the
 * DataServer.PROPERTY system property points to. Each test seeds either the sample database or
 * none, plus a lastUpdate preference. It then builds the activity and waits for a toast or a
 * started activity. The outcome is read as MainActivity started or start refused. The server's
 * announcedName and cutShort fields are reset before each test and choose a good, missing or
 * broken download.
 */
package com.evdevex.bus31.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;

import com.evdevex.bus31.R;
import com.evdevex.bus31.database.DBHelper;
import com.evdevex.bus31.database.RouteDAO;
import com.evdevex.bus31.stubs.DataServer;
import com.evdevex.bus31.stubs.Host;
import com.evdevex.bus31.stubs.SampleDatabase;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private static DataServer server;

    private Context app;

    /**
     * One server serves the whole class and is stopped after the last test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new DataServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        app = RuntimeEnvironment.getApplication();
        // Tests change these fields, so each test begins with the good archive served in full.
        server.announcedName = "bus31.zip";
        server.cutShort = false;
        System.setProperty(DataServer.PROPERTY, server.url());
    }

    @Test
    public void importsTheDatabaseThenStartsMainActivity() throws Exception {
        SplashScreenActivity splash = start(false, 0);

        assertStarted(splash);
        assertNull(ShadowToast.getLatestToast());
        // The progress bar ends at 100 after a complete import.
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.splash_screen_progress_bar)).getProgress());
        // Reads the imported file back; eight routes is the same count the seeded sample gives in
        // the failed-download test.
        assertEquals(8, new RouteDAO(DBHelper.getInstance(app)).loadAll().size());
        // lastUpdate is in milliseconds and the server's date in seconds, hence × 1000; the import
        // records a time no earlier than that date.
        assertTrue(app.getSharedPreferences("Bus31Prefs", 0).getLong("lastUpdate", 0) >= server.date() * 1000);
    }

    @Test
    public void startsWithoutDownloadWhenTheDatabaseIsUpToDate() throws Exception {
        // A lastUpdate of now counts as up to date, so nothing is downloaded and the progress view
        // stays invisible.
        SplashScreenActivity splash = start(true, System.currentTimeMillis());

        assertStarted(splash);
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash_screen_progress_view).getVisibility());
    }

    @Test
    public void unreachableServerStartsOnlyWithADatabase() throws Exception {
        // Binding port 0 picks a free port; the socket closes before the splash starts, so nothing
        // listens at that URL.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(DataServer.PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/bus31/");
        }
        // With a database present, the failed update still leads to the main screen.
        assertStarted(start(true, 1));

        // With no database and no earlier import, the start is refused with the import-failed
        // text.
        assertRefused(start(false, 0), R.string.data_import_failed);
    }

    @Test
    public void noNetworkStartsOnlyWithADatabase() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both the mobile and Wi-Fi network info leaves the app with no connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        assertStarted(start(true, 1));

        assertRefused(start(false, 0), R.string.no_connection);
    }

    @Test
    public void failedDownloadWithADatabaseWarnsThenStarts() throws Exception {
        // The server announces an archive it does not serve, so the download fails.
        server.announcedName = "missing.zip";

        SplashScreenActivity splash = start(true, 1);

        assertEquals(splash.getString(R.string.data_update_failed), ShadowToast.getTextOfLatestToast());
        assertStarted(splash);
        assertEquals(8, new RouteDAO(DBHelper.getInstance(app)).loadAll().size());

        // A download that breaks off midway keeps the database that was there.
        server.announcedName = "bus31.zip";
        // cutShort breaks the download off midway.
        server.cutShort = true;
        splash = start(true, 1);

        assertEquals(splash.getString(R.string.data_update_failed), ShadowToast.getTextOfLatestToast());
        assertStarted(splash);
        assertEquals(8, new RouteDAO(DBHelper.getInstance(app)).loadAll().size());
        // lastUpdate stays at the seeded 1, so a failed update records no new time.
        assertEquals(1, app.getSharedPreferences("Bus31Prefs", 0).getLong("lastUpdate", 0));
    }

    /**
     * Starts the splash screen with or without a database, once an import at lastUpdate (0: none).
     */
    private SplashScreenActivity start(boolean withDatabase, long lastUpdate) throws Exception {
        // cleanDatabase always deletes the file; only withDatabase writes the sample back.
        String path = DBHelper.getInstance(app).cleanDatabase();
        if (withDatabase) {
            SampleDatabase.write(new File(path));
        }
        // commit writes synchronously, so the value is stored before the activity is built and
        // reads it.
        app.getSharedPreferences("Bus31Prefs", 0).edit().putLong("lastUpdate", lastUpdate).commit();
        // Without the reset, a toast from a previous start would end the wait below at once.
        ShadowToast.reset();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent in place for assertStarted or assertRefused to
        // consume.
        Host.await(() -> ShadowToast.getLatestToast() != null || shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    private static void assertStarted(Activity splash) {
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    private static void assertRefused(Activity splash, int text) {
        assertEquals(splash.getString(text), ShadowToast.getTextOfLatestToast());
        // After a refusal no activity may have been started.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
