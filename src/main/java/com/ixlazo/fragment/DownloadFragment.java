package com.ixlazo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Retained fragment used for storing downloads status during configuration changes.
 */
public class DownloadFragment extends Fragment {

	public static final String TAG = DownloadFragment.class.getName();

	private static final String DOWNLOAD_PREFS = "download_prefs";

	private Context ctx;
	private SharedPreferences prefs;

	private final Map<String, DownloadTask> downloadsMap = new HashMap<String, DownloadTask>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ctx = activity;
		// Mode 0 is private mode. The prefs map each source URL to the local path of its completed
		// download.
		prefs = ctx.getSharedPreferences(DOWNLOAD_PREFS, 0);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		ctx = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Get download path that has been successfully
	 * downloaded from provided source url.
	 *
	 * @param source Download source URL.
	 * @return Path of downloaded file, empty if file
	 *  has not been downloaded yet or if file no longer
	 *  exists.
	 */
	public String getPath(String source) {
		String result = prefs.getString(source, "");

		// A stale entry is dropped, so the URL counts as not downloaded and getProgress() returns
		// 0 again.
		if (!TextUtils.isEmpty(result) && !new File(result).exists()) {
			prefs.edit().remove(source).commit();
			result = "";
		}

		return result;
	}

	/**
	 * Get progress of download from provided URL.
	 *
	 * @param source Download source URL.
	 * @return 0 if download is not yet started or has not
	 *  been downloaded yet, value for an active download or
	 *  100 if file has already been downloaded.
	 */
	public int getProgress(String source) {
		// A task in the map takes precedence. Successful tasks remove themselves, so later lookups
		// fall back to the stored path.
		return downloadsMap.containsKey(source)
				? downloadsMap.get(source).progress
				: TextUtils.isEmpty(getPath(source)) ? DownloadTask.PROGRESS_START : DownloadTask.PROGRESS_TOTAL;
	}

	/**
	 * Get download status for a file from provided URL.
	 *
	 * @param source Download source URL.
	 * @return Download task status [PENDING, RUNNING, FINISHED] or
	 * 	null if download is not contained in downloads map and it
	 *  is not downloaded.
	 */
	public AsyncTask.Status getStatus(String source) {
		return downloadsMap.containsKey(source) ? downloadsMap.get(source).getStatus()
				: TextUtils.isEmpty(getPath(source)) ? null : AsyncTask.Status.FINISHED;
	}

	/**
	 * Starts download for a given source URL to the provided
	 * path. Operation will fail if using invalid URL as source
	 * or if destination path does not exist or can not be created.
	 *
	 * @param source Download source URL.
	 * @param dest Destination path for downloaded file.
	 * @param callback Callback that will be called on download competition.
	 *
	 * @see com.ixlazo.fragment.DownloadFragment.DownloadTask
	 *
	 * @return AsyncTask<String, Integer, String[]> handling actual download.
	 */
	public AsyncTask<String, Integer, String[]> startDownload(String source, String dest, OnCompleteCallback callback) {
		if (TextUtils.isEmpty(source) || TextUtils.isEmpty(dest)) {
			throw new IllegalArgumentException("Download source and/or destination parameter can not be empty");
		}

		// A second download of the same source replaces the map entry, while the earlier task
		// keeps running.
		DownloadTask task = (DownloadTask) new DownloadTask(callback).execute(source, dest);
		downloadsMap.put(source, task);
		return task;
	}

	/**
	 * Basic downloader used for downloading a file.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String[]> {

		/**
		 * These also serve as the values getProgress() reports for not-started and finished
		 * downloads.
		 */
		public static final int PROGRESS_START = 0;
		public static final int PROGRESS_TOTAL = 100;

		public int progress = PROGRESS_START;

		private final OnCompleteCallback callback;

		public DownloadTask(OnCompleteCallback callback) {
			this.callback = callback;
		}

		@Override
		protected String[] doInBackground(String... params) {
			try {
				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();
				connection.connect();

				// This is -1 when the server sends no length. Progress then stays at 0 until the
				// task ends.
				int fileLength = connection.getContentLength();

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(params[1]);

				byte data[] = new byte[1024];
				long total = 0;
				int count;

				while ((count = input.read(data)) != -1) {
					total += count;
					if (fileLength > 0) {
						// Example: 51200 of 204800 bytes gives 25. total is a long, so total * 100
						// does not overflow for large files.
						publishProgress((int) (total * PROGRESS_TOTAL / fileLength));
					}
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				// The params array is returned as the result, so onPostExecute gets the source as
				// result[0] and the destination as result[1].
				return params;
			} catch (Exception e) {
				Log.e(TAG, "Download failed for " + params[0], e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);

			if (result != null) {
				// The path is stored before the callback runs, so getPath() inside the callback
				// already finds it.
				prefs.edit().putString(result[0], result[1]).commit();
				downloadsMap.remove(result[0]);
				callback.onComplete(result[1]);
			} else {
				// With a null result the source is unknown, so the task is removed by identity. A
				// newer task for the same URL stays in the map.
				downloadsMap.values().remove(this);
				callback.onComplete("");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			progress = values[0];
		}
	}

	/**
	 * Callback that will be notified on download completion,
	 * with an empty path if the download failed.
	 */
	public interface OnCompleteCallback {
		void onComplete(String path);
	}
}
