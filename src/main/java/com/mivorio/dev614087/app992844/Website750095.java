/*
 * An activity that hosts a WebView, showing an asset page named by an intent extra, saved WebView
 * state, or a start URL from a string resource. PageWebViewClient decides, for each navigation,
 * whether the WebView loads it or an app is started through an intent for internal, tel, sms,
 * mailto, geo, market and vnd.youtube links. Errors on the current page blank the view and offer a
 * Retry dialog. PageChromeClient answers geolocation prompts, keeping the callback and origin
 * while runtime location permission is requested (request code 1) until onRequestPermissionsResult
 * or the rationale dialog answers it. Lifecycle methods pass pause and resume on to the WebView,
 * start and stop cookie syncing, and keep the resumed flag that gates dialogs.
 */
package com.mivorio.dev614087.app992844;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website750095 extends MivorioActivity {

    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Stays null until onCreateOptionsMenu runs, so every use is null-checked.
     */
    MenuItem refreshItem;

    /**
     * Set in onCreate and set to null by onRenderProcessGone, which is why later uses check for
     * null.
     */
    WebView webView;

    /**
     * Holds the last URL that started loading other than about:blank; refresh and Retry reload it,
     * and showConnectionError reacts only to failures of this URL.
     */
    private String currentUrl;

    /**
     * True between onResume and onPause; error dialogs are shown only while it is true.
     */
    private boolean resumed;

    /**
     * -1 means the device type has not been looked up yet.
     */
    int deviceType = -1;

    private int pendingState = -1;

	/**
	 * When true, the fallback branch of handleUrl leaves web URIs to the WebView and opens every
	 * other URI outside the app, and sms and smsto links skip launchSms.
	 */
	private boolean externalHandling = false;

    /**
     * Lets onCreateOptionsMenu show the loading state when the menu is created after loading has
     * already begun.
     */
    private boolean pageLoading = false;

    /**
     * While false, geolocation is never enabled in the WebView settings and every prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;

    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    /**
     * Together with pendingOrigin, keeps a geolocation prompt open across an asynchronous
     * permission request.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    // Returns false if the decoded path of the URL contains a parent-directory segment.
    private static boolean staysInAssetFolder(String url) {
        // A path of null also counts as leaving the folder. Backslashes become slashes and
        // segments are trimmed, so ".../\..\x" and "/ .. /x" are both rejected.
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by name through reflection.
    private void invokeWebViewMethod(String name) {
        // Exceptions are ignored, so a method that is missing or not public just does nothing.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException nsme) {
                // ignore
            } catch (IllegalAccessException iae) {
                // ignore
            } catch (InvocationTargetException ite) {
                // ignore
            }
        }
    }

    /**
     * Handles web storage quota requests and geolocation prompts for the page.
     */
    final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is granted twice the estimated size, so an estimate of 5 MB gives
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation switched off this falls straight through to the denial at the end.
            boolean allow = geolocationEnabled;
            if (allow) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website750095.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Website750095.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The prompt is stored before asking, because the answer arrives later in
                    // onRequestPermissionsResult or in the dialog listeners below.
                    pendingCallback = callback;
                    pendingOrigin = origin;
                    // A rationale dialog comes first when the system reports that the user has
                    // denied one of the permissions before; otherwise the permissions are
                    // requested at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website750095.this, locationPermissions[0])
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website750095.this, locationPermissions[1])) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Returning leaves the prompt pending, to be answered in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Website750095.this, locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website750095.this).setMessage(R.string.location_permission_request).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website750095.this, locationPermissions, 1);
                    }
                    // Returning here keeps the prompt from being granted before the permission
                    // result is known.
                    return;
                }
            }
            // Reached when geolocation is off or both permissions are already granted; false for
            // retain means the decision is not remembered for the origin.
            callback.invoke(origin, allow, false);
        }
    }

    final class PageWebViewClient extends WebViewClient {

        /**
         * Holds the last URL loaded or handed to an app; handleUrl uses it to resume when a
         * navigation goes to about:blank.
         */
        String lastUrl = "";

        /**
         * Failures of URLs other than currentUrl, such as subresources, are ignored. Loading
         * about:blank hides the error page, and since onPageStarted does not record about:blank,
         * Retry still reloads the failed URL.
         */
        private void showConnectionError(final WebView v, final String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                v.loadUrl("about:blank");
                if (resumed) {
                    if (!isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website750095.this);
                        builder.setTitle("No Internet connection");
                        builder.setMessage("Please check your connection and try again.");
                        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (currentUrl != null) {
                                    v.loadUrl(currentUrl);
                                }
                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        }

        /**
         * lastUrl is set before trying, so the link can be launched again later even if no app
         * takes it now.
         */
        private boolean launchSms(Uri uri, String uriScheme) {
            lastUrl = uri.toString();
            try {
                Intent smsIntent = IntentUtils.createSmsIntent(uri, uriScheme);
                startActivity(smsIntent);
                return true;
            } catch (Exception exc) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link has been handled here and the WebView must not load it, and
         * false to let the WebView load it. Internal URIs are checked before any scheme.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            boolean result = true;
            if (UriUtils.isInternalUri(uri)) {
                // A failed open only shows a toast; the URL still counts as handled.
                if (!IntentUtils.openInternalUri(Website750095.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; the call is not placed
                // until the user confirms it.
                launchIntentWithFallback(Intent.ACTION_DIAL, UriIntents.encode(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSms(UriIntents.encode(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntents.encode(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntents.encode(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntents.encode(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriIntents.encode(uri, 5383), R.string.no_app_found_to_open_url);
            } else{
                // Catch-all branch for every other scheme, including http and https.
                Uri intentUri = null;
                String intentUrlString = null;
                if (externalHandling) {
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            lastUrl = urlString;
                            // Web URIs stay in the WebView even when external handling is on.
                            return false;
                        } else {
                            intentUri = UriIntents.toExternalUri(uri);
                            intentUrlString = intentUri.toString();
                            try {
                                IntentUtils.openUrl(view.getContext(), intentUrlString);
                            } catch (ActivityNotFoundException anf) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = intentUrlString;
                        }
                    } catch (Exception exc) {
                        // The toast names the best-known form of the URI; when the converted URI
                        // exists the link is recorded and counted as handled.
                        if (UriUtils.isWebUri(uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayName(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                        } else if (intentUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(intentUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = intentUrlString;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = urlString;
                    }
                } else if ("file:///android_asset/webkit/".equals(urlString)) {
                    result = false;
                } else if ("about:blank".equalsIgnoreCase(urlString)) {
                    boolean relaunchIntent = false;
                    uri = Uri.parse(lastUrl);
                    if (uri != null) {
                        scheme = uri.getScheme();
                        if (UriUtils.INTERNAL_SCHEME.equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                            relaunchIntent = true;
                        }
                    }
                    if (relaunchIntent) {
                        handleUrl(view, uri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    // Ordinary pages are recorded and left to the WebView.
                    lastUrl = urlString;
                    result = false;
                }
            }
            return result;
        }

        /**
         * Records the intent data as lastUrl before launching; an errorMessageId of 0 means no
         * toast on failure.
         */
        private boolean launchIntentWithFallback(String intentAction, Uri intentData, int errorMessageId) {
            lastUrl = intentData.toString();
            try {
                Intent intent = new Intent(intentAction, intentData);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Collapses the refresh item's action view, undoing the expansion from
            // updateRefreshIcon.
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Writes the cookies collected during the page load to storage.
            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank error page has loaded means Back in onKeyDown cannot
            // return to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the real page for refresh and Retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads lead to showConnectionError, which filters on currentUrl.
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String url = request.getUrl().toString();
            showConnectionError(view, url);
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and dropped, and returning true tells the system the
            // crash has been handled so the app is not killed. Later code sees webView as null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL counts as handled, so nothing is loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website750095_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent activity can be reached only while the material theme is active.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device type is looked up only once, while deviceType is unset.
        if (deviceType == -1) {
            // DeviceInfo is queried once; later calls find deviceType already set.
            deviceType = DeviceInfo.getDeviceType(this);
        }

        setToolbarTitle(R.string.Website750095_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
        // The database files go under the app's own data directory, built from its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, mixed content and third-party cookies are allowed.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden, while pinch zoom follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to an app for the MIME type; if none is found, IntentUtils opens
		// the URL instead.
		webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(url), mimetype);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException anf) {
						IntentUtils.openUrl(webView.getContext(), url);
					}
				}
			});
		String target = "";
        Intent intent = getIntent();
        if (intent != null) {
            target = intent.getStringExtra(IntentUtils.EXTRA_NAVIGATION_PAGE);
        }
        if (target != null && !target.equals("") && staysInAssetFolder("file:///android_asset/Website750095" + target)) {
            target = "file:///android_asset/Website750095" + target;
            webView.loadUrl(target);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            target = getString(R.string.Website750095_webview_content);
            webView.loadUrl(target);
        }

        // onDelayedAdLoad makes the same call into the same layout.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// If loading started before the menu existed, the item is expanded now, because
		// onPageStarted had no item to expand then.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
		    updateRefreshIcon();
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history before leaving the activity; a WebView dropped with its
		// renderer has none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem option) {
		int itemId = option.getItemId();
		// Reloading currentUrl brings back the real page even when the view shows about:blank
		// after an error; reload is used only when no URL has been recorded.
		if (itemId == R.id.refresh) {
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(option);
	}

	@Override
	public void onPause() {
		super.onPause();
        // resumed is cleared so that error dialogs are not shown while the activity is paused.
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The prompt is granted only if every result is granted; an empty result array counts as a
        // denial. The pending fields are cleared afterwards so the prompt is answered once.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            boolean permissionGranted = true;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            } else {
                permissionGranted = false;
            }
            pendingCallback.invoke(pendingOrigin, permissionGranted, false);
            pendingCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
        // Mirrors onPause: the WebView is resumed, cookie syncing restarts and dialogs are allowed
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // This state is restored in onCreate only when no navigation extra is present.
            webView.saveState(outState);
        }
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
     */
    protected final void updateRefreshIcon() {
	    if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

	@Override
	protected void setContentView() {
		// The layout must provide the webView1 and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
