package com.ixlazo.a3049.update;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.URLUtil;

import com.crashlytics.android.Crashlytics;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlazo.a3049.IxlazoApp;
import com.ixlazo.a3049.event.BusProvider;
import com.ixlazo.a3049.event.MainThreadBus;
import com.ixlazo.a3049.update.event.UpdateReadyEvent;
import com.ixlazo.api.LatestVersion;
import com.ixlazo.api.IxlazoService;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * This service downloads update bundle from the server and
 * saves it on the local storage. If bundle can't be downloaded
 * now, check whether it is possible to schedule new alarm or
 * give up.
 */
public class DownloadUpdateService extends IntentService {

    /**
     * Class doc: each run makes one latest-version request. A 202 or any failure schedules an
     * alarm, which restarts this service with the attempt count carried in the intent extras.
     */
    private static final String TAG = DownloadUpdateService.class.getName();

    /**
     * HTTP 202 means the server accepted the request but the bundle isn't ready yet. That triggers
     * a retry rather than a download.
     */
    private static final int STATUS_ACCEPTED_BUT_NOT_COMPLETED = 202;
    private static final String HEADER_RETRY_AFTER = "Retry-After";
    /**
     * 10 * 1000 = 10 000 ms. Used after any failure, and after a 202 without a usable Retry-After.
     */
    private static final long DEFAULT_UPDATE_RETRY_DELAY = 10 * 1000l;

    private static final int SECONDS_IN_MILLIS = 1000;

    private static final String EXTRA_MAX_NUMBER_OF_RETRIES = "max_number_of_retries";
    private static final String EXTRA_RETRY_ATTEMPT = "retry_attempt";

    /**
     * A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time. A new
     * schedule therefore replaces the earlier alarm and its extras, so at most one retry alarm is
     * pending.
     */
    private static final int ALARM_REQUEST_CODE = 3003;

    private RestAdapter restAdapter;

    private SharedPreferences config;

    /**
     * IntentService handles intents one at a time on one worker thread, so these fields hold the
     * values of the intent being handled.
     */
    private int maxNumOfRetries;
    private int retryAttempt;

    public DownloadUpdateService() {
        super("DownloadUpdateServiceThread");
    }

    /****
     * Create intent for download service to start asynch  task
     *
     * @param context             android context
     * @param retryAttempt        sets if we should start from beggininng, or we have started previously
     * @param maxNumberOfAttempts number of retries before giving up
     * @return intent that starts the download service
     */

    public static Intent buildDownloadUpdateIntent(
            Context context, int retryAttempt, int maxNumberOfAttempts) {

        Intent intent = new Intent(context, DownloadUpdateService.class);
        intent.putExtra(EXTRA_RETRY_ATTEMPT, retryAttempt);
        intent.putExtra(EXTRA_MAX_NUMBER_OF_RETRIES, maxNumberOfAttempts);

        return intent;
    }

    /**
     * Same extras as the service intent, but aimed at AlarmReceiver. The alarm fires a broadcast,
     * and the receiver then starts the service.
     */
    private static Intent buildDownloadUpdateAlarmIntent(
            Context context, int retryAttempt, int maxNumberOfAttempts) {

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(EXTRA_RETRY_ATTEMPT, retryAttempt);
        intent.putExtra(EXTRA_MAX_NUMBER_OF_RETRIES, maxNumberOfAttempts);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        config = getSharedPreferences("config.properties", MODE_PRIVATE);

        String endpoint = IxlazoApp.config.getProperty("ixlazoApi");
        // endpoint can end with /api, so remove it if present
        if (endpoint.endsWith("/api")) {
            // Only a trailing "/api" is cut. For example, "x/api" becomes "x", while "x/api/v1" is
            // left unchanged.
            endpoint = endpoint.substring(0, endpoint.lastIndexOf("/api"));
        }

        restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(endpoint)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Set this thread to 'background' priority, so it doesn't slow
        // the UI
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Find current retry attempts count from intent. If no attempts
        // have been previously made, this will start with 0. After executing,
        // this task alarms should be scheduled again only if retry attempts
        // are less than allowed max number of retries.
        int attempt = intent.getIntExtra(EXTRA_RETRY_ATTEMPT, 0);
        // The count is incremented before the request, so the first run is attempt 1. With a
        // maximum of 3, retries follow attempts 1 and 2 only, giving 3 runs in all.
        retryAttempt = ++attempt;
        // A missing extra gives 0, which disables retries altogether.
        maxNumOfRetries = intent.getIntExtra(EXTRA_MAX_NUMBER_OF_RETRIES, 0);

        long nid = Long.parseLong(IxlazoApp.config.getProperty("networkId"));
        int version = Integer.parseInt(IxlazoApp.config.getProperty("apiVersion"));
        String screenDensity = UpdateUtils.getDensityName(this);
        // -1 when no downloaded bundle has been recorded yet.
        long baseConfigurationId = config.getLong(UpdateUtils.BUNDLE_CONFIGURATION_ID, -1);
        // "full" while the packaged assets configuration is active, "diff" once a downloaded
        // configuration is in use.
        String bundleType = UpdateUtils.getBundleType(this);
        // Request latest available bundle
        try {
            IxlazoService ixlazoService = restAdapter.create(IxlazoService.class);
            Response response = ixlazoService.getLatestVersion(
                    nid, version, screenDensity, baseConfigurationId, bundleType);
            processResponse(response);
        } catch (Exception e) {
            // Failures inside processResponse, such as parsing, download or file errors, also land
            // here and schedule a retry with the default delay.
            Crashlytics.logException(e);
            Log.e(TAG, "Error while downloading update: " + e.toString());
            // An error occurred, schedule new task if max number
            // of retries have not been reached.
            scheduleRetryTask(DEFAULT_UPDATE_RETRY_DELAY);
        }

    }

    private void processResponse(Response response) throws IOException {
        // Request has been accepted, but we need to retry it later
        if (response.getStatus() == STATUS_ACCEPTED_BUT_NOT_COMPLETED) {

            // In case that header is not present, or it contains fault value
            // set it to default
            long retryTime = DEFAULT_UPDATE_RETRY_DELAY;
            List<Header> headers = response.getHeaders();
            for (Header h : headers) {

                if (HEADER_RETRY_AFTER.equalsIgnoreCase(h.getName())) {
                    // Retry-After is read as whole seconds, so "30" gives 30 000 ms. A non-integer
                    // value, such as an HTTP date, keeps the default. If several headers match,
                    // the last valid one wins.
                    try {
                        //Set as seconds, convert to miliis
                        retryTime = Integer.valueOf(h.getValue()) * SECONDS_IN_MILLIS;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }

            scheduleRetryTask(retryTime);

        } else {
            // Deserialize latest version
            Reader input = new InputStreamReader(response.getBody().in(), "UTF-8");
            // This pattern equals UpdateUtils.DATE_FORMAT_RFC_822, so dates read here format the
            // same way when stored.
            Gson gson = new GsonBuilder()
                    .setDateFormat("EEE, dd MMM yyyy HH:mm:ss Z")
                    .create();
            LatestVersion latestVersion = gson.fromJson(input, LatestVersion.class);

            boolean updateAvailable = UpdateUtils.isUpdateAvailable(
                    this, latestVersion);
            boolean needsDownloadForDifferentGraphics = false;

            // screen density needs downloading: true if the bundle has a different gfx than the downloaded version
            if (!UpdateUtils.isDeviceScreenDensitySameAsBundle(this))
                needsDownloadForDifferentGraphics = true;



            // A download happens for a newer configuration id, or when the stored density differs
            // from this device's. That includes the case where no density is stored yet.
            if (updateAvailable || needsDownloadForDifferentGraphics) {
                // Download update bundle
                String source = latestVersion.url;
                String destination = getFilesDir().getAbsolutePath();
                // If the download throws, neither the path nor the preferences are updated, and
                // the catch in onHandleIntent schedules a retry.
                String path = downloadUpdate(source, destination);
                UpdateUtils.setBundlePath(this, path);

                // Save some latest version fields not returned from server
                latestVersion.screenDensity = UpdateUtils.getDensityName(this);
                // Stored so isPackagedBundleNewerThanDownloadedBundle can later compare API
                // versions.
                latestVersion.apiVersion = Integer.parseInt(IxlazoApp.config.getProperty("apiVersion"));

                UpdateUtils.updateBundlePreferences(this, latestVersion);

                // Notify that the downloaded bundle is ready to be installed
                UpdateReadyEvent event = new UpdateReadyEvent(!updateAvailable);
                // The event flag is !updateAvailable, so it is true when the download was only for
                // a density change.
                Bus bus = new MainThreadBus(BusProvider.getInstance());
                bus.post(event);
            }
        }
    }

    /**
     * @param urlString     url to download file form
     * @param directoryName at which local path bundle is to be saved
     * @return complete absolute path together with filename as string
     * @throws IOException
     */
    private String downloadUpdate(String urlString, String directoryName) throws IOException {

        // The file name is guessed from the URL. A later bundle with the same name overwrites the
        // earlier file in the files directory.
        File bundle = new File(directoryName, URLUtil.guessFileName(urlString, null, "application/octet-stream"));
        download(urlString, bundle);

        Log.d(TAG, "Bundle downloaded: " + bundle.exists() + " from " + urlString);

        return bundle.getAbsolutePath();
    }

    private void download(String urlString, File file) throws IOException {

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // An HTTP error status makes getInputStream throw IOException, which ends in a retry.
        ByteStreams.copy(connection.getInputStream(), new FileOutputStream(file));
    }

    /**
     * Does nothing once retryAttempt reaches maxNumOfRetries, so a failure on the last attempt is
     * final.
     */
    private void scheduleRetryTask(long retryTimeMillis) {
        // If max number of retrys has not been reached yet, create new alarm which will
        // trigger download update after predefined retry time.
        if (retryAttempt < maxNumOfRetries) {
            // Schedule next download task
            Intent intent = buildDownloadUpdateAlarmIntent(this, retryAttempt, maxNumOfRetries);
            PendingIntent pi = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Elapsed realtime counts through deep sleep and ignores wall-clock changes. The
            // WAKEUP type wakes the device when the alarm fires.
            long time = SystemClock.elapsedRealtime() + retryTimeMillis;
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pi);

            Log.d(TAG, "Scheduling latest-version retry alarm in " + retryTimeMillis + "ms");
        }
    }

    /**
     * AlarmManager receiver
     * Gets triggered by the system when time set for latest-version update is up
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        /**
         * Passes the counts on unchanged; the service increments the attempt itself.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Issue intent to download latest version
            int retryAttempt = intent.getIntExtra(EXTRA_RETRY_ATTEMPT, 0);
            int maxNumOfRetries = intent.getIntExtra(EXTRA_MAX_NUMBER_OF_RETRIES, 0);

            Intent downloadIntent =
                    buildDownloadUpdateIntent(context, retryAttempt, maxNumOfRetries);
            context.startService(downloadIntent);
        }
    }
}
