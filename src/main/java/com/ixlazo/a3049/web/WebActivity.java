/*
 * Shows the web page named by the launching intent's "url" extra in a WebView, with an optional
 * navigation bar and a header background and back button whose images load asynchronously and are
 * scaled to fixed heights. onCreate reads the extras, taking them from saved state after
 * recreation (onSaveInstanceState fills it), checks the URL, wires the views and loads the page.
 * The lifecycle methods pause and resume the WebView, and the public View-argument methods drive
 * its history, reload and the hand-off to an external browser. PDF downloads open in an embedded
 * online viewer, and other downloads go to an ACTION_VIEW intent.
 */
package com.ixlazo.a3049.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.ixlazo.a3049.R;
import com.ixlazo.a3049.IxlazoApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WebView based activity with progress indicator.
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends Activity {

	private static final String TAG = WebActivity.class.getName();

	/**
	 * Key under which onSaveInstanceState stores the original intent extras, so a recreated
	 * activity rebuilds itself from the same values.
	 */
	private static final String INTENT_EXTRAS = "intent_extras";

	private WebView webView;

	/**
	 * Set once in onCreate from the "showNavigation" extra; onResume uses it only to make the bar
	 * visible and never hides it.
	 */
	private boolean showNavigationBar;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_activity);

		final Bundle extras;

		// A fresh launch reads the intent extras, and a recreation reads the copy stored by
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
		} else {
			extras = savedInstanceState.getBundle(INTENT_EXTRAS);
		}

		final String url = extras.getString("url");

		// An invalid URL ends the activity before any view is wired or any page is loaded.
		if (!URLUtil.isValidUrl(url)) {
			Log.e(TAG, "Not a valid url: " + url);
			finish();
		} else {
			showNavigationBar = extras.getBoolean("showNavigation", false);

			final ImageLoader imageLoader = ImageLoader.getInstance();

			// header image
			String navigationBarBackground = resolveContent(extras.getString("navigationBarBackground"));

			// resolveContent may map a relative asset path to the content provider; an empty or
			// missing value skips the header image entirely.
			if (!TextUtils.isEmpty(navigationBarBackground)) {
				imageLoader.loadImage(navigationBarBackground,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Scales by height and keeps the aspect ratio: with a 60 px target and
							// a 300x120 image, scaleCoef is 0.5 and the width becomes 150, so a
							// 150x60 bitmap is tiled horizontally across the header.
							int targetHeight = getResources().getDimensionPixelSize(R.dimen.web_header_height);
							double scaleCoef = (double) targetHeight / (double) loadedImage.getHeight();
							int targetWidth = (int) Math.round(loadedImage.getWidth() * scaleCoef);

							Bitmap targetImage = Bitmap.createScaledBitmap(loadedImage, targetWidth, targetHeight, false);
							BitmapDrawable drawable = new BitmapDrawable(getResources(), targetImage);
							drawable.setTileModeX(Shader.TileMode.REPEAT);

							View header = findViewById(R.id.header);
							// setBackground exists only from API 16, so older releases use the
							// deprecated setBackgroundDrawable, which the method-level warning
							// suppression covers.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								header.setBackgroundDrawable(drawable);
							} else {
								header.setBackground(drawable);
							}
						}
					}
				);
			}

			// back button
			String backButton = resolveContent(extras.getString("backButton"));

			if (!TextUtils.isEmpty(backButton)) {
				final ImageView backBtn = (ImageView) findViewById(R.id.back_btn);
					// Raises the button above its siblings in the parent so it draws over the
					// header.
					backBtn.bringToFront();

				backBtn.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// This button closes the activity rather than stepping back through
							// WebView history; navigateBack handles history.
							finish();
						}
					}
				);

				imageLoader.loadImage(backButton,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Same height-based scaling as the header image, but against the
							// back-button height dimension.
							int targetHeight = getResources().getDimensionPixelSize(R.dimen.web_navigation_back_btn_height);
							double scaleCoef = (double) targetHeight / (double) loadedImage.getHeight();
							int targetWidth = (int) Math.round(loadedImage.getWidth() * scaleCoef);

							Bitmap targetImage = Bitmap.createScaledBitmap(loadedImage, targetWidth, targetHeight, false);
							backBtn.setImageBitmap(targetImage);
						}
					}
				);
			}

			// web view
			webView = (WebView) findViewById(R.id.web_view);

			// The client shows the progress bar while a page loads and hides it when the page
			// finishes or fails.
			webView.setWebViewClient(new ProgressAwareClient());

			webView.setVerticalScrollBarEnabled(true);
			webView.setHorizontalScrollBarEnabled(true);

			webView.setDownloadListener(new DownloadListener() {

				private static final String PDF_EXTENSION = ".pdf";
				private static final String PDF_MIME_TYPE = "application/pdf";
				private static final String GOOGLE_DOCS_EMBEDD_PDF_URL = "http://docs.google.com/gview?embedded=true&url=";

				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					Log.d(TAG, "Download requested: url - " + url + ", contentDisposition - " + contentDisposition + ", mimetype - " + mimetype);

					// PDFs load into this same WebView through the viewer, with the raw download
					// URL appended; anything else goes to whichever app handles ACTION_VIEW for
					// that URI.
					if (isPdf(url, contentDisposition, mimetype)) {
						String pdfViewerUrl = GOOGLE_DOCS_EMBEDD_PDF_URL + url;

						Log.i(TAG, "Opening PDF: " + pdfViewerUrl);
						webView.loadUrl(pdfViewerUrl);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				}

				private boolean isPdf(String url, String contentDisposition, String mimetype) {
					// && binds tighter than ||, so this is true either for a non-empty URL ending
					// in .pdf or for the PDF MIME type, whatever the URL is.
					boolean result = !TextUtils.isEmpty(url) && url.endsWith(PDF_EXTENSION)
							|| PDF_MIME_TYPE.equals(mimetype);

					// The Content-Disposition filename is checked only when the URL and MIME type
					// both fail; the pattern captures the text between filename=" and the next
					// quote, so attachment; filename="report.pdf" yields report.pdf.
					if (!result && !TextUtils.isEmpty(contentDisposition)) {
						Pattern regex = Pattern.compile("(?<=filename=\").*?(?=\")");

						Matcher regexMatcher = regex.matcher(contentDisposition);

						// An unquoted filename does not match, so the result stays false.
						if (regexMatcher.find()) {
							String fileName = regexMatcher.group();

							if (!TextUtils.isEmpty(fileName) && fileName.endsWith(PDF_EXTENSION)) {
								result = true;
							}
						}
					}

					return result;
				}
			});

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			webSettings.setDomStorageEnabled(true);
			webSettings.setBuiltInZoomControls(true);

			// A wide viewport with overview mode lays pages out at their declared width and starts
			// them zoomed out to fit the screen.
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);

			// Pinch zoom stays on, but the on-screen zoom buttons are hidden where this setting
			// exists (API 11+).
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webSettings.setDisplayZoomControls(false);
			}

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			}

			webView.loadUrl(url);
		}
	}

	private String resolveContent(String uri) {
		boolean loadLocalResources = Boolean.valueOf(IxlazoApp.config.getProperty("loadLocalResources"));
		return (loadLocalResources
				&& !TextUtils.isEmpty(uri)
				&& !uri.startsWith("http")
				&& !uri.startsWith("content://com.ixlazo.a3049.provider")) ? "content://com.ixlazo.a3049.provider/assets/www/" + uri : uri;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// resumeTimers applies to every WebView in the process and pairs with pauseTimers in
		// onPause.
		webView.onResume();
		webView.resumeTimers();

		if (showNavigationBar) {
			findViewById(R.id.nav_bar).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		webView.onPause();
		webView.pauseTimers();
	}

	/**
	 * Called from the layout with the tapped view, which is ignored; it does nothing when there is
	 * no history in that direction.
	 */
	public void navigateBack(View v) {
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	public void navigateForward(View v) {
		if (webView.canGoForward()) {
			webView.goForward();
		}
	}

	public void reload(View v) {
		webView.reload();
	}

	/**
	 * Opens the URL now shown, which may differ from the launch URL after navigation, in an
	 * external app; nothing happens while the view has no URL.
	 */
	public void openInBrowser(View v) {
		String url = webView.getUrl();

		if (!TextUtils.isEmpty(url)) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the launch extras, not the current page, so recreation reloads the original URL.
		savedInstanceState.putBundle(INTENT_EXTRAS, getIntent().getExtras());
	}

	/**
	 * Looks up the progress bar in its constructor, so it must be created after setContentView.
	 */
	private class ProgressAwareClient extends HtmlWebViewClient {

		private final ProgressBar progress;

		public ProgressAwareClient() {
			progress = (ProgressBar) findViewById(R.id.progress_bar);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progress.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			progress.setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;

			// The superclass decides first: when it claims the URL, true is returned and nothing
			// loads here; otherwise this view loads the URL explicitly and false is returned.
			if (super.shouldOverrideUrlLoading(view, url)) {
				result = true;
			} else {
				view.loadUrl(url);
				result = false;
			}

			return result;
		}
	}
}
