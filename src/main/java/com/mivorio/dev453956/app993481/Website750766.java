/*
 * Shows one web page in a WebView under a toolbar with a content ad, hands non-web links to other
 * apps by URI scheme, offers a retry dialog when the main page fails to load, and turns page
 * geolocation prompts into runtime permission requests. onCreate configures the WebView and picks
 * the start page from an asset-path extra, saved state or a string resource. WebClient records
 * lastUrl and the loading flag, which the refresh menu item and the error dialog read.
 * ChromeClient stores a pending geolocation callback and origin that onRequestPermissionsResult
 * answers and clears. The lifecycle methods forward pause and resume to the WebView, toggle cookie
 * sync, and set the resumed flag that gates the error dialog.
 */
package com.mivorio.dev453956.app993481;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class Website750766 extends MivorioActivity
{
    /**
     * URL of the last page load that started, excluding about:blank, so that after an error swaps
     * in the blank page, Retry, refresh and the error check still target the page that failed.
     */
    private String lastUrl; 
    private int lastRequestCode = -1;
    /**
     * Chooses how handleUrlOverride treats URLs with no dedicated scheme branch: false sends
     * sms/smsto to launchUriIntent and loads the rest in place; true routes everything unmatched
     * through the external-open fallback branch.
     */
    private boolean useIntentFallback = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can show the
     * progress spinner straight away.
     */
    private boolean loading = false;
    /**
     * While false, every page geolocation prompt is denied and the WebView setting is left off.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport, all set
     * together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True only between onResume and onPause; handleLoadError shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    WebView webView;
    MenuItem refreshItem;
    /**
     * A geolocation prompt kept open across the asynchronous permission request; a second prompt
     * arriving before the answer overwrites it, and onRequestPermissionsResult clears both fields
     * once it answers.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult matches on.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * -1 means not fetched yet; onCreate fills it only when still -1.
     */
    int adConfigId = -1;
    /**
     * Static, so one instance serves every instance of this activity; only isParentReachable uses
     * it.
     */
    private static NavigationChecker helper = new NavigationChecker();

    @Override
    protected void setContentView()
    {
        // onCreate looks up webView1 and contentAdLayout after super.onCreate, so this layout must
        // provide both ids.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (adConfigId == -1)
        {
        	adConfigId = AppUtils.getConfigId(this);
        }

        // Set the toolbar title text from the activity
        setToolbarTitle(R.string.Website750766_activity_title);
        
        // Must run before the CookieSyncManager.getInstance() calls in onPageFinished, onResume
        // and onPause.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        
        // Geolocation is switched on in the WebView only when the flag allows it; ChromeClient
        // checks the same flag again on each prompt.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, e.g. package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Handle mixed content in Android 5.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking them all.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Second part of mixed content handling is to allow 3rd party cookies
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptThirdPartyCookies(webView, true);
        }

        // Applies from API level 8 upward.
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView; the URL and MIME type go to an ACTION_VIEW
        // intent, and IntentLauncher2.openUrl is tried when no activity matches.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                  Intent i = new Intent(Intent.ACTION_VIEW);
                  i.setDataAndType(Uri.parse(url), mimetype);
                  try
                  {
                	  startActivity(i);
                  }
                  catch (ActivityNotFoundException e)
                  {
                	  IntentLauncher2.openUrl(webView.getContext(), url);
                  }
              }
            });

        String assetPath = "";
        Intent intent = getIntent();
        
        if (intent != null)
        {
        	// getStringExtra returns null when the extra is absent, which the check below allows
        	// for.
        	assetPath = intent.getStringExtra("com.mivorio.dev453956.app993481.NAVIGATION_PAGE");
        }        
        
        if (assetPath != null && assetPath.equals("") == false)
        {
        	String fullPath = "file:///android_asset/Website750766" + assetPath;
            webView.loadUrl(fullPath);
        }
        else
        {
	        // Without an asset path, a recreated activity restores its WebView history from
	        // onSaveInstanceState; a fresh start loads the URL held in the string resource.
	        if (savedInstanceState != null)
	        {
	        	webView.restoreState(savedInstanceState);
	        }
	        else 
	        {
	        	webView.loadUrl(getString(R.string.Website750766_webview_content));
	        }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call for the same layout.
        AdManager.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
    }    

    private class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the page's estimate, e.g. an estimated 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize *2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled == true)
            {
                // With both location permissions already granted, the origin is allowed at once;
                // passing false for retain means the WebView asks again on a later prompt.
                if (ContextCompat.checkSelfPermission(Website750766.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website750766.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // Callback should include origin from onGeolocationPermissionsShowPrompt
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // The rationale dialog is skipped only when the platform reports that neither
                    // permission needs one.
                    boolean showRequestRationale = true;

                    // Cache the webview chromeclient callback and origin param
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Check to see if we should show the rationale dialog
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website750766.this, Manifest.permission.ACCESS_FINE_LOCATION) == false &&
                            ActivityCompat.shouldShowRequestPermissionRationale(Website750766.this, Manifest.permission.ACCESS_COARSE_LOCATION) == false)
                    {
                        showRequestRationale = false;
                    }
                    if (showRequestRationale == true)
                    {
                        String requestMessage = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener requestLocationsListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int eventType)
                            {
                                switch (eventType)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Request code 1 is what onRequestPermissionsResult checks
                                        // before answering the stored callback.
                                        ActivityCompat.requestPermissions(Website750766.this, locationPermissions, 1);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        // Cancel denies the pending origin; control then drops
                                        // into the empty default and out at its break.
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                    default:
                                    {
                                    }
                                    break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog with Back or an outside tap also denies,
                                // so the page is not left waiting for an answer.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Website750766.this);
                        alertDialog.setMessage(requestMessage);
                        alertDialog.setPositiveButton(android.R.string.ok, requestLocationsListener);
                        alertDialog.setNegativeButton(android.R.string.cancel, requestLocationsListener);
                        alertDialog.setOnCancelListener(onCancelListener);
                        alertDialog.create().show();
                    }
                    else
                    {
                        // Don't show the dialog, just request
                        ActivityCompat.requestPermissions(Website750766.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                // Geolocation disabled for this screen: deny without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    private class WebClient extends WebViewClient 
    {
    	/**
    	 * Last URL this client routed, whether handed to another app or loaded in place; an
    	 * about:blank navigation uses it to decide between re-dispatching and reloading.
    	 */
    	String currentUrl = "";
    	
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) 
	    {
            if (url.equals("about:blank") == false)
            {
                lastUrl = url;
            }
            loading = true;
            // Swaps the refresh icon for a spinner when the menu exists; onPageFinished restores
            // it.
            updateRefreshItem();
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) 
	    {
            loading = false;
            // The menu may not exist yet when the first page finishes.
            if (refreshItem != null)
            {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies to storage after each completed load.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank") == true)
            {
                // After handleLoadError loads about:blank, the whole back history is cleared, so
                // the Back key cannot return to the blank page or to pages before it.
                view.clearHistory();
            }
	    }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Older, deprecated callback form; shares handling with the API 24 form below.
            handleLoadError(view, failingUrl);
        }
        
        @Override
        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError)
        {
            // The request-based form reports subresource failures too; handleLoadError acts only
            // when the URL matches lastUrl, i.e. the main page.
            int error = webResourceError.getErrorCode();
            String url = webResourceRequest.getUrl().toString();
            handleLoadError(view, url);
        }

        private void handleLoadError(final WebView view, String url)
        {
            // Only handle errors for the page that is currently being loaded
            if (lastUrl != null && lastUrl.equals(url))
            {
                // Clear the page data and stop the load (i.e. load about:blank)
                view.loadUrl("about:blank");

                // Only show if we're currently resumed and not in a finishing state
                if (resumed == true && isFinishing() == false)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website750766.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    // Set the buttons and their onClick handlers
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int eventType)
                        {
                            // Retry reloads the page that failed, not the blank page now showing.
                            if (lastUrl != null)
                            {
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Cancel leaves the blank page showing; the refresh menu item can
                            // still reload lastUrl.
                            dialog.dismiss();
                        }
                    });

                    // Create the dialog and show it
                    AlertDialog dlg = builder.create();
                    dlg.show();
                }
            }
        }

		/**
		 * Returning true tells the system the app handled the lost renderer, so the app process is
		 * not killed; webView is destroyed and nulled, and the null checks in the lifecycle, menu
		 * and key methods then skip it.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// If the device OS doesn't support the API path, the method will never be called
			if (webView != null)
			{
			    webView.destroy();
			    webView = null;
			}
			return true;
		}        
    	
        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
        	Uri uri = request.getUrl();
        	// Both override variants share handleUrlOverride; true means the WebView does not load
        	// the URL itself, false lets it load in place.
        	return handleUrlOverride(view, uri);
        }

		@Override
		@Deprecated
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed: it is recorded in currentUrl and not loaded.
			if (url != null && url.equals("") == false)
			{
				Uri uri = Uri.parse(url);
		    	return handleUrlOverride(view, uri);
			}
			
			currentUrl = url;
			return true;
		}		

		/**
		 * Branches are tried in order: app links first, then tel, sms/smsto (only with the
		 * fallback off), mailto, geo, market, vnd.youtube, then either the fallback branch or
		 * in-place loading. Moving a branch changes which one wins for a scheme.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
    	{
            String uriScheme = uri.getScheme();
            String uriString = uri.toString();

            if (UrlSchemeChecker.isAppLink(uri) == true)
            {
                // When no app can take the link, a toast names it by UrlSchemeChecker's display
                // name; the URL is still recorded and not loaded in place.
                if (IntentLauncher2.launchUri(Website750766.this, uri) == false)
                {
                    String schemePrefix = UrlSchemeChecker.getDisplayName(uri);
                    String message = getString(R.string.failed_to_open_url, schemePrefix);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(uriScheme) == true)
            {
                String phoneUriString = UrlSchemeChecker.toPhoneUriString(uri);
                // The tel URI is rebuilt as a phone string and opened with ACTION_DIAL, so the
                // dialer opens with the number filled in but does not place the call.
                Uri phoneUri = IntentBuilder.buildUri(phoneUriString, 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
                return true;
            }
            else if (useIntentFallback == false && ("sms".equals(uriScheme) == true || "smsto".equals(uriScheme) == true))
            {
                Uri parsedUri = IntentBuilder.rewriteUri(uri, 5432);
                launchUriIntent(parsedUri, uriScheme);
                return true;
            }
            else if ("mailto".equals(uriScheme) == true)
            {
                Uri emailUri = IntentBuilder.rewriteUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(uriScheme) == true)
            {
                Uri geoUri = IntentBuilder.rewriteUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(uriScheme) == true)
            {
                Uri marketUri = IntentBuilder.rewriteUri(uri, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(uriScheme) == true)
            {
                Uri youtubeUri = IntentBuilder.rewriteUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useIntentFallback == true)
            {
                // Fallback branch: URIs the WebView can handle load in place; everything else is
                // normalized and handed to IntentLauncher2.openUrl, with a toast on failure.
                String message;
                String urlToLoad = uriString;
                Uri fixupUri = null;

                try
                {
                    // URIs the WebView handles itself are loaded in place
                    if (UrlSchemeChecker.isInternalUri(uri))
                    {
                        currentUrl = uriString;
                        return false;
                    }

                    fixupUri = IntentBuilder.normalizeUri(uri);
                    urlToLoad = fixupUri.toString();
                    // ActivityNotFoundException from openUrl is caught here and never reaches the
                    // outer catch, which handles failures from the scheme checks or normalizeUri.
                    try
                    {
                        IntentLauncher2.openUrl(view.getContext(), urlToLoad);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        // No applications can handle it.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = urlToLoad;
                    return true;
                }
                catch (Exception ex)
                {
                    // Handing off the url failed.
                    if (UrlSchemeChecker.isInternalUri(uri))
                    {
                        message = getString(R.string.failed_to_open_url, UrlSchemeChecker.formatDisplayName(UrlSchemeChecker.getDisplayName(uri)));
                    }
                    else if (fixupUri != null)
                    {
                        message = getString(R.string.failed_to_open_url, UrlSchemeChecker.getDisplayName(fixupUri));
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        currentUrl = urlToLoad;
                        return true;
                    }
                    else
                    {
                        message = getString(R.string.failed_to_open_url, UrlSchemeChecker.getDisplayName(uri));
                    }

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    currentUrl = uriString;
                    return true;
                }
            }
            else 
            {				
                // WebView is set up using internal link handling
				if ("file:///android_asset/webkit/".equals(uriString) == true)
				{
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(uriString) == true)
				{
					boolean intentNeeded = false;
					Uri currentUri = Uri.parse(currentUrl);
					if (currentUri != null)
					{
						// Schemes that are handed off to other apps
						String scheme = currentUri.getScheme();
				        if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))
				        {
				        	intentNeeded = true;
				        }
					}
					
		        	if (intentNeeded == true)
		        	{
		        		handleUrlOverride(view, currentUri);
		        	}
					else
					{	
						// Reload current url
						view.loadUrl(currentUrl);
					}
					return true;										
				}
				else
				{
					// Any other URL loads in the WebView and becomes the new currentUrl.
					currentUrl = uriString;
					return false;
				}
            }
	    }

		/**
		 * currentUrl is set before the attempt, so a failed hand-off is still remembered for the
		 * about:blank case. A zero message id suppresses the toast; callers ignore the boolean.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId)
        {
        	currentUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                if (errorMessageId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        
		/**
		 * Like launchIntentWithFallback, but IntentLauncher2 builds the intent from the URI and
		 * scheme, and any failure shows one generic toast.
		 */
		private boolean launchUriIntent(Uri uri, String scheme)
        {
        	currentUrl = uri.toString();
        	
        	boolean success = true;
        	Intent intent = null;
        	try {
				intent = IntentLauncher2.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				success = false;
			}
        	
        	return success;        	
        }        
        
        @Override
        public void onLoadResource(WebView view, String url)
        { 
        }
    }

    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The WebView's onResume is invoked by name through invokeWebViewMethod; cookie sync
        // restarts and resumed then allows the error dialog again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
 	}

    @Override
    public void onPause()
    {
        super.onPause();
        // Mirrors onResume: pauses the WebView, stops cookie sync and blocks the error dialog
        // while in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing method or a
     * thrown exception is ignored so the lifecycle call continues, and nothing happens once
     * webView has been nulled.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }    
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	if (webView != null)
    	{
    		// Pairs with restoreState in onCreate, which uses it only when no asset-path extra is
    		// given.
    		webView.saveState(outState);
    	}
    }
        
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website750766_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only request code 1 with a prompt still pending is answered here; any other result goes
        // to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null)
        {
            if (grantResults.length > 0)
            {
                boolean cancelPermissionChecks = false;
                // Check to see if all the permissions were granted
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        cancelPermissionChecks = true;
                        break;
                    }
                }
                geoCallback.invoke(geoOrigin, !cancelPermissionChecks, false);
                geoCallback = null;
                geoOrigin = null;
            }
            else
            {
                // An empty result array, which happens when the request is interrupted, counts as
                // a denial and clears the pending prompt.
                if (geoCallback != null)
                {
                    geoCallback.invoke(geoOrigin, false, false);
                    geoCallback = null;
                    geoOrigin = null;
                }
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Create the AppBar menu
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can swap its action view.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed gets its spinner now.
        if (loading == true)
        {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);    	
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
	    switch (item.getItemId())
        {
            case R.id.refresh:
            {
                if (webView != null)
                {
                    // lastUrl is preferred over reload() because after an error the WebView shows
                    // about:blank, and reload() would only reload the blank page.
                    if (lastUrl != null)
                    {
                        webView.loadUrl(lastUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                break;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
	    }
        return true;
    }	

    /**
     * Shows refresh_progress in place of the refresh icon while a page loads; onPageFinished
     * clears it.
     */
    protected final void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history; only when there is none, or the WebView was
        // destroyed, does the key reach the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true; 
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Same ad load as in onCreate, run again when the base activity signals a delayed load.
        AdManager.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
