/*
 * Hosts a WebView whose start page is an asset path taken from the launching intent, saved state,
 * or a URL from a string resource, and keeps that view in step with the activity lifecycle.
 * PageClient decides for each navigation whether the WebView loads it or another app receives it.
 * It records the last handled URL so that an about:blank navigation can replay it, and it swaps a
 * failing main page for a blank one with a retry dialog. ChromeClient answers geolocation prompts
 * and, when location permission is missing, parks the prompt's callback in fields that
 * onRequestPermissionsResult completes under request code 1. currentUrl, pageLoading and
 * refreshItem are shared between the clients and the menu and drive the refresh spinner.
 */
package com.ixlerel.dev14664.app730453;

import android.Manifest.permission;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook_1589040405_4d5602b9d1 extends AndromoActivity {
	
	/**
	 * Both location permissions are requested together under request code 1, and the web origin is
	 * granted access only if every returned result is granted.
	 */
	private static String[] locationPermissions = new String[] {permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Holds the last non-blank URL a page started loading. Refresh and Retry reload it, and load
	 * errors are compared against it so that only failures of the main page open the dialog.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection-error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;
	/**
	 * -1 marks the value as not yet set, so onCreate fills it only once.
	 */
	int adDisplayMode = -1;

    private int lastRequestCode = -1;
	/**
	 * When true, ordinary links and sms links leave the WebView through the external-open branch
	 * of handleUrlOverride instead of being loaded in place.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
	 * can still show the spinner.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Holds the prompt's callback and origin while a rationale dialog or permission request is
     * open; onRequestPermissionsResult answers the prompt and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook_1589040405_4d5602b9d1_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
	protected void setContentView() {
		setContentView(R.layout.webview_main); 
	}

    @SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The display mode is only computed while the field still holds the -1 sentinel.
		if (adDisplayMode == -1) adDisplayMode = AppNameHelper.getDisplayMode(this);

		setToolbarTitle(R.string.Facebook_1589040405_4d5602b9d1_activity_title);
		// The sync manager has to be created here because onPageFinished, onPause and onResume all
		// reach it through getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);		
		webView.setWebChromeClient(new ChromeClient());
		
		// The WebView setting is only switched on when the flag is set, and ChromeClient checks
		// the same flag and denies prompts when it is false.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the per-WebView third-party cookie switch are only available from
        // Lollipop, so both calls are guarded.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // A single flag drives zoom support, overview mode and wide viewport together, while the
        // on-screen zoom buttons stay hidden even when pinch zoom is allowed.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to any app that can view the URL with its MIME type; when no such app
		// exists, IntentHelper.openUrl is given the bare URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, 
				String mimeType, long contentLength) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);	
				} 
				catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		}); 
	
		// The start page is chosen in this order: a non-empty NAVIGATION_PAGE extra appended
		// unchanged to the asset base path, then restored WebView state, then the default URL
		// resource. For example, the extra "/index.html" loads that file under the asset folder.
		String userPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			userPage = intent.getStringExtra("com.ixlerel.dev14664.app730453.NAVIGATION_PAGE");
		}
		// The null check covers both a missing extra and a missing intent.
		if (userPage != null && !userPage.equals("")) {
			webView.loadUrl("file:///android_asset/Facebook_1589040405_4d5602b9d1" + userPage);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Facebook_1589040405_4d5602b9d1_webview_content));			
	    }	
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdType.AdPlacements.CONTENT);			
	}  

	/**
	 * Saves the WebView's back/forward state so that onCreate can restore it when no navigation
	 * extra is given; nothing is saved once the view has been destroyed after a renderer loss.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (webView != null)
			webView.saveState(outState);
	}

	/**
	 * Handles the WebView's quota and geolocation requests on behalf of the activity.
	 */
	final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The page's storage quota is raised to twice the size it estimated.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

		@SuppressWarnings("MissingPermission")
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        	if (geolocationEnabled) {
                int fineLocationResult = ContextCompat.checkSelfPermission(Facebook_1589040405_4d5602b9d1.this, permission.ACCESS_FINE_LOCATION);
                int coarseLocationResult = ContextCompat.checkSelfPermission(Facebook_1589040405_4d5602b9d1.this, permission.ACCESS_COARSE_LOCATION);
                if (fineLocationResult == PackageManager.PERMISSION_GRANTED && coarseLocationResult == PackageManager.PERMISSION_GRANTED) {
                    // The third argument is false, so the decision is not remembered and the
                    // origin is asked again next time.
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system says a rationale should be shown, the user sees an explanation
                    // dialog first, and only OK leads on to the permission request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1589040405_4d5602b9d1.this, permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Facebook_1589040405_4d5602b9d1.this, permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permissions
                                        ActivityCompat.requestPermissions(Facebook_1589040405_4d5602b9d1.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the pending prompt.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or an outside tap also denies the
                                // prompt, so the page still gets an answer.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.app.AlertDialog.Builder(Facebook_1589040405_4d5602b9d1.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Request permissions
                        ActivityCompat.requestPermissions(Facebook_1589040405_4d5602b9d1.this, locationPermissions, 1);
                    }
                }
        	} else {
        		callback.invoke(origin, false, false);
        	}
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 belongs to the geolocation flow. A code 1 result that arrives with no
        // pending prompt is passed on to the superclass.
        if (requestCode == 1) {
            if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                boolean isAllNeededPermissionsGranted = true;
                // An empty result array, as from an interrupted request, counts as a denial, and a
                // single denied entry denies the whole prompt.
                if (grantResults.length > 0) {
                    for (int grantResult: grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            isAllNeededPermissionsGranted = false;
                            break;
                        }
                    }
                } else {
                    isAllNeededPermissionsGranted = false;
                }

                pendingGeoCallback.invoke(pendingGeoOrigin, isAllNeededPermissionsGranted, false);
                // Clearing both fields keeps a later result from answering the same prompt twice.
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	/**
	 * Routes navigation, load errors and renderer loss for the WebView, and stores the last
	 * handled URL in lastUrl.
	 */
	final class PageClient extends WebViewClient {
		/**
		 * Holds the last URL seen by the override logic; an about:blank navigation replays it.
		 */
		String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the host application alive after the renderer process is gone.

            if (webView != null) {
                // After this the field is null, and the back key, refresh menu, lifecycle
                // reflection and state saving all check for null before touching the view.
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Only failures of currentUrl count, so errors for other URLs are ignored. The blank page
         * replaces the error page, and the dialog is only shown while the activity is resumed and
         * not finishing. Retry reloads currentUrl, which onPageStarted never overwrites with
         * about:blank.
         */
        private void handleLoadError(WebView view, String failUrl) {
            if (currentUrl != null && currentUrl.equals(failUrl)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(Facebook_1589040405_4d5602b9d1.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The newer callback gives a request object; its URL is passed on so handleLoadError
            // can filter on the page URL.
            handleLoadError(view, request.getUrl().toString());
        }

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that currentUrl keeps the real page for Retry and refresh.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			showRefreshProgress();
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			// Clearing the action view swaps the spinner back to the normal refresh icon.
			if (refreshItem != null)
				refreshItem.setActionView(null);
			CookieSyncManager.getInstance().sync();
			// After the error blank page, history is cleared so that Back does not step onto the
			// blank page or the failed page before it.
			if (url.equals("about:blank"))
				view.clearHistory();
		}
		/**
		 * Records the URI as lastUrl, then tries to start the intent and returns whether it
		 * started. The toast only appears when the message id is non-zero. Callers ignore the
		 * result and report the URL as handled either way.
		 */
		private boolean launchExternalIntent(String intentAction, Uri uri, int appErrorMsg) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (appErrorMsg != 0)
					Toast.makeText(getApplicationContext(), appErrorMsg, Toast.LENGTH_SHORT).show();
			}
			return false;		
		}
		/**
		 * Same pattern as launchExternalIntent, but the intent comes from
		 * IntentHelper.createSchemeIntent and a failure always shows the generic no-app toast.
		 */
		private boolean launchIntentForScheme(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createSchemeIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;		
		}
		/**
		 * Returning true keeps the WebView from loading the URL, and false lets it load. Checks
		 * run in this order: app URIs, fixed external schemes, the open-externally switch, the
		 * asset webkit URL, the about:blank replay, and finally a normal in-view load.
		 */
		private boolean handleUrlOverride(WebView wb, Uri uri) {
			String scheme = uri.getScheme();

            String url = uri.toString();
            // App URIs are opened through IntentHelper. They count as handled even when opening
            // fails, in which case a toast shows their display form.
            if (UriHelper2.isAppUri(uri)) {
                if (!IntentHelper.openAppUri(Facebook_1589040405_4d5602b9d1.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper2.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
				// The tel URI is first converted to a dial URI and then wrapped by
				// UriHelper.withProtection before the dialer is opened.
				launchExternalIntent(
					Intent.ACTION_DIAL,
					UriHelper.withProtection(
						UriHelper2.toDialUri(uri), 
						5432
					),
					R.string.dialer_not_available
				);
				return true;
			}
			else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForScheme(
					UriHelper.withProtection(uri, 5432), 
					scheme
				);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchExternalIntent(
					Intent.ACTION_VIEW,
					UriHelper.withProtection(uri, 5418),
					R.string.no_email_clients_configured
				);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchExternalIntent(
					Intent.ACTION_VIEW,
					UriHelper.withProtection(uri, 5418),
					R.string.no_app_found_to_open_map_location
				);
				return true;
			}		
			else if ("market".equals(scheme)) {
				launchExternalIntent(
					Intent.ACTION_VIEW,
					UriHelper.withProtection(uri, 5432),
					R.string.no_app_found_to_open_market_link
				);
				return true;
			}
            else if ("vnd.youtube".equals(scheme)) {
                launchExternalIntent(
                    Intent.ACTION_VIEW,
                    UriHelper.withProtection(uri, 5383),
                    R.string.no_app_found_to_open_url
                );
                return true;
            }
			// URIs that UriHelper2.isHubUri accepts stay in the WebView. Everything else is
			// converted to an intent URI and opened outside, and it is always reported as handled.
			// On failure, the toast shows the original URI for hub URIs, the converted URI when
			// conversion succeeded, and otherwise the original.
			if (openExternally) {
                String nextUrl = null;
                Uri intentUri = null;
				try {
					if (UriHelper2.isHubUri(uri)) {
						lastUrl = url;
						return false;													
					}
					intentUri = UriHelper.toIntentUri(uri);
                    nextUrl = intentUri.toString();
					try {
						IntentHelper.openUrl(wb.getContext(), nextUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = nextUrl;
				}
				catch (Exception e) {
					if (UriHelper2.isHubUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper2.trimForDisplay(UriHelper2.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper2.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = nextUrl;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper2.toDisplayString(uri)), Toast.LENGTH_SHORT).show();						
						lastUrl = url;
					}
				}				
				return true;	
			}		
			else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if("about:blank".equalsIgnoreCase(url)) {
				boolean isSpecialUrl = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					isSpecialUrl = "andromo".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) || 
						"smsto".equals(lastScheme);			
				}
				if (isSpecialUrl)
					handleUrlOverride(wb, lastUri);							
				else
					wb.loadUrl(lastUrl);
				return true;					
			}
			
			// Any remaining URL is recorded and left for the WebView to load.
			lastUrl = url;
			return false;					
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView wb, String url) {
			// Null or empty URLs are blocked, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlOverride(wb, Uri.parse(url));
		}
        /**
         * The newer overload passes the request's Uri directly, without parsing a string.
         */
        @TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView wb, WebResourceRequest request) {
			return handleUrlOverride(wb, request.getUrl());
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failed call is silently ignored. It is used for "onPause" and "onResume".
	 */
	private void invokeWebView(String methodName) {
		if (webView != null) {
			try {			
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) { 
			}
		}
	} 
	/**
	 * A ProgressBar replaces the refresh icon while a page loads, and onPageFinished restores the
	 * icon.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(new ProgressBar(this));	
	}
	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when there is
		// none, or when the view was released after its renderer went away.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
  
	public void onStart() {
		super.onStart();
	}
	public void onStop() {
		super.onStop();
	}

	/**
	 * The menu can be built after a load has already started, so the spinner is applied here if
	 * pageLoading is still set.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) showRefreshProgress();		
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		// currentUrl is preferred over reload because after an error the view shows about:blank,
		// and reload would only reload that blank page.
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);			
		}				
	}
	 
	/**
	 * Pauses the WebView, stops cookie syncing and clears resumed, so that no error dialog opens
	 * while the activity is in the background.
	 */
	public void onPause() {
		super.onPause();		

		invokeWebView("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	} 

	public void onDestroy() {
		super.onDestroy();
	} 

	/**
	 * Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
	 * again.
	 */
	public void onResume() {
		super.onResume();		

		invokeWebView("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	} 

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Loads the content ad into the same container that onCreate filled.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdType.AdPlacements.CONTENT);
	}
}
