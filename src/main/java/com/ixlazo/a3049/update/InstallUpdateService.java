/*
 * Unpacks a downloaded zip bundle into the app's files directory, then rewrites the relative
 * resource paths in the unpacked configuration.json to content-provider URIs and tells the app to
 * reload with the files-dir configuration. After a successful unpack, the source archive is
 * renamed to bundle_archive.zip, or deleted if the delete extra is set, so a later failed install
 * can retry from that kept copy. If unpacking fails, the service restarts itself once on the
 * archive, unless the failed input already was the archive. Otherwise, or if the rewrite fails,
 * the app falls back to the packaged assets configuration.
 */
package com.ixlazo.a3049.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InstallUpdateService extends IntentService {

    private static final String TAG = InstallUpdateService.class.getName();

    private static final String ARCHIVED_BUNDLE_NAME = "bundle_archive.zip";


    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_DESTINATION_PATH = "destination_path";
    public static final String EXTRA_NAME_AFTER_UNPACK = "name_after_unpack";
    public static final String EXTRA_DELETE_AFTER_UNPACK = "delete_after_unpack";
    /**
     * The leading quote limits matches to JSON string values that begin with resources/. It is
     * used as a regex by replaceAll but holds no metacharacters.
     */
    public static final String CONFIGURATION_REGEX = "\"resources/";//relative resource paths in the configuration file
    public static final String CONFIGURATION_REPLACEMENT = "\"content://com.ixlazo.a3049.provider/files/resources/";//replace it with replacement for configuration from downloaded files folder
    public static final String CONFIGURATION_RELATIVE_PATH = "/resources/configuration.json";

    public InstallUpdateService() {
        super("InstallUpdateServiceThread");
    }

    /**
     * Creates intent for installation service
     *
     * @param context android context
     * @return an intent that can start the task
     */
    public static Intent buildInstallUpdateIntent(Context context) {

        String filePath = UpdateUtils.getBundlePath(context);
        return buildInstallUpdateIntent(context, filePath);
    }

    /**
     * The delete extra is never set here, so installs started through this builder keep the
     * archive by renaming it.
     */
    private static Intent buildInstallUpdateIntent(Context context, String path) {
        Intent installUpdateIntent = new Intent(context, InstallUpdateService.class);
        installUpdateIntent.putExtra(EXTRA_FILE_PATH, path);
        installUpdateIntent.putExtra(EXTRA_DESTINATION_PATH, context.getFilesDir().getAbsolutePath());
        installUpdateIntent.putExtra(EXTRA_NAME_AFTER_UNPACK, ARCHIVED_BUNDLE_NAME);
        return installUpdateIntent;
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        String destination = intent.getStringExtra(EXTRA_DESTINATION_PATH);

        try {
            InputStream is = new FileInputStream(filePath);
            unpack(is, destination);

            // Delete takes precedence over rename. With neither extra, the source file is left in
            // place.
            boolean delete = intent.getBooleanExtra(EXTRA_DELETE_AFTER_UNPACK, false);
            String rename = intent.getStringExtra(EXTRA_NAME_AFTER_UNPACK);

            File file = new File(filePath);
            if (delete) {
                file.delete();
            } else if (!TextUtils.isEmpty(rename)) {
                File newPath = new File(file.getParentFile(), rename);
                // When the install runs from the archive itself, the new name equals the current
                // one, so the file stays where it is.
                boolean success = file.renameTo(newPath);
                Log.d(TAG, "File " + file + " renamed to " + newPath + " with succes=" + success);
            }
        } catch (IOException e) {
            // something broke with working downloaded update
            Log.e(TAG, "Error while unpacking zip: ", e);
            Crashlytics.logException(e);
            File archivedBundle = new File(getFilesDir(), ARCHIVED_BUNDLE_NAME);
            // True when the input that just failed was the archive. This stops the service from
            // re-queuing itself on the same broken file forever.
            boolean recoveryFail = archivedBundle.getAbsolutePath().equals(filePath);
            if (!recoveryFail && archivedBundle.exists()) {
                //try to fix it with an archived one
                Intent archiveInstallUpdateIntent = buildInstallUpdateIntent(this, archivedBundle.getAbsolutePath());
                startService(archiveInstallUpdateIntent);
                return;
            }
            // There is no usable downloaded bundle, so reload with the configuration packaged in
            // assets.
            UpdateUtils.restartAppWith(this, UpdateUtils.ASSETS_CONFIGURATION_PATH);
            return;
        }

        // Reached only after a successful unpack, because every failure path above returns.
        try {
            //now it's time for rewrite configuration with alias-es
            File configuration = new File(getFilesDir(), CONFIGURATION_RELATIVE_PATH);
            rewrite(configuration, CONFIGURATION_REGEX, CONFIGURATION_REPLACEMENT);
            UpdateUtils.restartAppWith(this, UpdateUtils.FILES_DIR_CONFIGURATION_PATH);
        } catch (Exception e) {
            // something broke, fall back to default bundle
            Log.e(TAG, "Error while rewriting configuration: ", e);
            Crashlytics.logException(e);
            UpdateUtils.restartAppWith(this, UpdateUtils.ASSETS_CONFIGURATION_PATH);
        }


    }


    private void unpack(InputStream is, String destination) throws IOException {
        Stopwatch stopWatch = Stopwatch.createStarted();
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry ze;
        // The trailing separator keeps a sibling such as files2 from passing the prefix check for
        // files. For example, with destination /data/files the prefix is /data/files/, and an
        // entry ../x resolves to /data/x and is skipped.
        String canonicalDestination = new File(destination).getCanonicalPath() + File.separator;

        while ((ze = zis.getNextEntry()) != null) {
            File file = new File(destination, ze.getName());

            // skip entries that would be written outside the destination directory
            if (!file.getCanonicalPath().startsWith(canonicalDestination)) {
                continue;
            }

            if (ze.isDirectory()) {
                // Entries may arrive in any order, so parent directories are also created on
                // demand for files below.
                file.mkdirs();
            } else {
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream os = new FileOutputStream(file);
                // Copying stops at the end of the current entry, because ZipInputStream reports
                // end of stream per entry.
                ByteStreams.copy(zis, os);
                os.close();
                zis.closeEntry();
            }
        }
        zis.close();
        Log.d(TAG, "Unzipping to " + destination + " in " + stopWatch.stop());
    }

    private void rewrite(File file, String regex, String replacement)
            throws IOException, OutOfMemoryError {
        Stopwatch stopWatch = Stopwatch.createStarted();
        InputStream in = new FileInputStream(file);
        InputStreamReader reader = new InputStreamReader(in, Charsets.UTF_8);
        // The whole file is held in memory twice, as a string and then as bytes, which is why
        // OutOfMemoryError is declared and caught by the caller's generic handler.
        String str = CharStreams.toString(reader);
        in.close();

        str = str.replaceAll(regex, replacement);

        // getBytes uses the platform default charset, which on Android is UTF-8 and matches the
        // decoding above.
        InputStream is = new ByteArrayInputStream(str.getBytes());
        OutputStream out = new FileOutputStream(file);
        ByteStreams.copy(is, out);
        out.close();
        Log.d(TAG, "Rewriting configuration in " + stopWatch.stop());
    }
}
