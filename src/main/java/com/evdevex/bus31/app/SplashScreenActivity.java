/*
 * Decides at launch whether the local database must be downloaded before MainActivity opens. When
 * the device is connected, GetFileInfoTask fetches a JSON description of the published database.
 * If its date is newer than the lastUpdate preference, LoadDataTask downloads the zip named there,
 * unpacks its first entry into the cache directory, renames it onto the path from
 * DBHelper.cleanDatabase and records the time. Without a network, or after a failed request, the
 * app still starts if lastUpdate shows an earlier import; otherwise a toast appears and the splash
 * stays.
 */
package com.evdevex.bus31.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.evdevex.bus31.R;
import com.evdevex.bus31.database.DBHelper;
import com.evdevex.bus31.net.NetworkInfo;
import com.evdevex.bus31.util.Constants;
import com.evdevex.bus31.util.GA;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity
{
    /*------------------------------------------------------------------------*
     * CONSTANTS
     *------------------------------------------------------------------------*/

    private static final String URL_BASE = "https://bus31-data.example/bus31/";
    /**
     * Appended to the base URL to form the request for the JSON file description that
     * GetFileInfoTask reads.
     */
    private static final String URL_FILEINFO = "fileinfo.php";
    /** The setting that points at another data server. */
    private static final String URL_BASE_PROPERTY = "bus31.data_url";

    private ProgressBar mProgressBar;
    private TextView mProgressLabel;
    /**
     * Made visible only by LoadDataTask.onPreExecute; the file-information request shows no
     * progress.
     */
    private View mProgressView;

    /*------------------------------------------------------------------------*
     * LIFECYCLE
     *------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        // UI
        mProgressView = findViewById(R.id.splash_screen_progress_view);
        mProgressLabel = (TextView) findViewById(R.id.splash_screen_progress_label);
        mProgressBar = (ProgressBar) findViewById(R.id.splash_screen_progress_bar);

        // Only the connectivity check decides the path here; a connected device that can't reach
        // the server is handled in GetFileInfoTask.onPostExecute.
        if (NetworkInfo.isConnected(this))
        {
            // Execute the background task.
            new GetFileInfoTask().execute();
        }
        else
        {
            // lastUpdate stays 0 until a download has succeeded once, so a positive value means a
            // database was imported before.
            long lastUpdate = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE).getLong("lastUpdate", 0);

            if (lastUpdate > 0)
            {
                // Start the app without checking for the last database version,
                // since the device has no Internet access.
                startApp();
            }
            else
            {
                // No task runs and startApp is not called, so the user stays on the splash screen.
                Toast.makeText(this, R.string.no_connection, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        GA.getTracker(this).send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void startApp()
    {
        // The splash activity isn't finished here, so it stays on the back stack behind
        // MainActivity.
        startActivity(new Intent(this, MainActivity.class));
    }

    /*------------------------------------------------------------------------*
     * TASK LoadDataTask
     *------------------------------------------------------------------------*/

    /**
     * Downloads the zipped database and replaces the local one.
     */
    class LoadDataTask extends AsyncTask<JSONObject, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(JSONObject... params)
        {
            // Falling back to null when there is no name skips the whole download, and the task
            // returns false.
            String filename = params[0].optString("name", null);

            boolean success = false;

            if (filename != null)
            {
                InputStream is = null;
                ZipInputStream zis = null;
                OutputStream os = null;

                // A size that is absent or 0 turns off progress reporting in the copy loop.
                int fileSize = params[0].optInt("size", 0);

                // Send a tracking event.
                GA.getTracker(SplashScreenActivity.this).send(new HitBuilders.EventBuilder()
                        .setCategory(Constants.GOOGLE_ANALYTICS_CATEGORY_DATABASE)
                        .setAction(Constants.GOOGLE_ANALYTICS_ACTION_DATABASE_IMPORT)
                        .setLabel(filename + " (" + fileSize + " bytes)")
                        .build());

                try
                {
                    // When the system property is set it replaces URL_BASE; the file name from the
                    // JSON is appended as it is, so the base has to end with a slash.
                    URL url = new URL(System.getProperty(URL_BASE_PROPERTY, URL_BASE) + filename);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Timeouts are in milliseconds: 15 s to connect and 10 s between reads. When
                    // one expires, an IOException is raised and caught below.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();

                    int response = conn.getResponseCode();

                    // Any other status leaves success false without throwing, and onPostExecute
                    // handles that the same way as a network error.
                    if (response == HttpURLConnection.HTTP_OK)
                    {
                        is = conn.getInputStream();
                        zis = new ZipInputStream(is);

                        // Open the first zip entry.
                        zis.getNextEntry();

                        // Download to a file of its own: the old database is replaced only once the download is complete.
                        File download = new File(getCacheDir(), "bus31.db.download");

                        os = new FileOutputStream(download);

                        byte[] buffer = new byte[1024];
                        int length;
                        int totalLength = 0;

                        // read returns only the bytes of the current, first entry and returns -1
                        // at its end, so any later entries in the zip are ignored.
                        while ((length = zis.read(buffer)) > 0)
                        {
                            os.write(buffer, 0, length);

                            if (fileSize > 0)
                            {
                                // Calculate the progress.
                                totalLength += length;
                                // The long multiplication keeps totalLength * 100 from overflowing
                                // an int; for example, 512 of 2048 bytes gives 25.
                                publishProgress((int) (totalLength * 100L / fileSize));
                            }
                        }

                        // The file has been successfully downloaded and saved.
                        os.flush();
                        // Closing the stream here makes sure every byte is written to the file
                        // before it is moved.
                        os.close();

                        // Clean the old database and put the new one in its place.
                        String dbPath = DBHelper.getInstance(SplashScreenActivity.this).cleanDatabase();

                        // renameTo reports failure by returning false instead of throwing, so its
                        // result decides the outcome of the task.
                        success = download.renameTo(new File(dbPath));
                    }
                }
                catch (IOException e)
                {
                    // The download is reported as failed.
                }
                finally
                {
                    // Each stream is closed on its own, so a failure closing one still lets the
                    // others close; errors on close are ignored.
                    if (os != null)
                    {
                        try
                        {
                            os.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }

                    if (zis != null)
                    {
                        try
                        {
                            zis.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }

                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (final IOException e)
                        {
                        }
                    }
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
            // Read before it is overwritten, so that a failed download can still tell whether an
            // older database exists.
            long lastUpdate = settings.getLong("lastUpdate", 0);

            if (success)
            {
                SharedPreferences.Editor settingsEditor = settings.edit();

                // Stores the current device time in milliseconds; on the next launch the server
                // date is compared against this value.
                settingsEditor.putLong("lastUpdate", new Date().getTime());
                settingsEditor.apply();

                // Everything is OK, so start the app.
                startApp();
            }
            else
            {
                if (lastUpdate > 0)
                {
                    // Download failed but there is already a database, so the user can use the app.
                    Toast.makeText(SplashScreenActivity.this, R.string.data_update_failed, Toast.LENGTH_LONG).show();

                    startApp();
                }
                else
                {
                    // Download failed and there is no database, so the user can't use the app.
                    Toast.makeText(SplashScreenActivity.this, R.string.data_import_failed, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Chooses between the update label and the first-import label with the same lastUpdate
            // > 0 test used in the other steps.
            long lastUpdate = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE).getLong("lastUpdate", 0);

            if (lastUpdate > 0)
            {
                mProgressLabel.setText(R.string.data_update);
            }
            else
            {
                mProgressLabel.setText(R.string.data_import);
            }

            mProgressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // values[0] is the percentage published from doInBackground.
            mProgressBar.setProgress(values[0]);
        }
    }

    /*------------------------------------------------------------------------*
     * TASK GetFileInfoTask
     *------------------------------------------------------------------------*/

    /**
     * Gets information about the available database.
     */
    class GetFileInfoTask extends AsyncTask<Void, Void, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(Void... params)
        {
            // Stays null after a non-200 status, a network error or malformed JSON, and
            // onPostExecute treats null as missing information.
            JSONObject result = null;
            InputStream is = null;

            try
            {
                URL url = new URL(System.getProperty(URL_BASE_PROPERTY, URL_BASE) + URL_FILEINFO);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                int response = conn.getResponseCode();

                if (response == HttpURLConnection.HTTP_OK)
                {
                    is = conn.getInputStream();

                    StringBuilder inputStringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    // readLine strips line terminators, so a newline is added back after each line
                    // before the text is parsed as a whole.
                    String line = bufferedReader.readLine();

                    while (line != null)
                    {
                        inputStringBuilder.append(line);
                        inputStringBuilder.append('\n');

                        line = bufferedReader.readLine();
                    }

                    result = new JSONObject(inputStringBuilder.toString());
                }
            }
            catch (IOException | JSONException e)
            {
                // No file information is returned.
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            long lastUpdate = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE).getLong("lastUpdate", 0);

            if (result != null)
            {
                // The JSON date is multiplied by 1000 to match lastUpdate in milliseconds, so it
                // is read as seconds; for example, 1500 becomes 1500000. A missing date gives 0
                // and so never starts a download.
                long fileDate = result.optLong("date", 0) * 1000;

                if (lastUpdate < fileDate)
                {
                    // A newer database is available, so execute a download task.
                    new LoadDataTask().execute(result);
                }
                else
                {
                    // Everything is OK, so start the app.
                    startApp();
                }
            }
            else
            {
                if (lastUpdate > 0)
                {
                    // The file information couldn't be fetched but there is a database, so the user can use the app.
                    startApp();
                }
                else
                {
                    // The file information couldn't be fetched and there is no database, so the user can't use the app.
                    Toast.makeText(SplashScreenActivity.this, R.string.data_import_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
