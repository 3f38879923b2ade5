/*
 * Checks the Website750766 web screen launched from its launcher entry. The screen loads a page
 * from the app's assets. It sends tel and mailto links to other apps and keeps https links in the
 * view. A store link that no app can open shows a toast. Further tests cover the no-connection
 * dialog and its retry, the refresh item's progress and reload, Back walking the history before
 * closing, and Back once the renderer is gone. They also cover Up to the first class in
 * activity_000_classes, and no Up when that class is absent. WebView callbacks are called directly
 * on the client taken from ShadowWebView, using hand-built requests and errors.
 */
package com.mivorio.dev453956.app993481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website750766Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen as the launcher does, through its MAIN/LAUNCHER entry in the manifest. */
    private Website750766 launch() {
        // Resolving MAIN/LAUNCHER activities in this package makes the test fail when the manifest
        // entry is missing, which building the activity directly would not catch.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(Website750766.class.getName())) {
                // The intent is a copy of the MAIN/LAUNCHER query intent aimed at the resolved
                // class, with the new-task flag a launcher adds.
                Intent intent = new Intent(main).setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return Robolectric.buildActivity(Website750766.class, intent).setup().get();
            }
        }
        throw new AssertionError("Website750766 has no launcher entry");
    }

    /** A main-frame request as the WebView hands it to its client. */
    private static WebResourceRequest request(final String url) {
        // Reports a top-level GET with a user gesture and no redirect, so the client handles it as
        // a link the user followed in the main frame.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void opensWithItsTitleAndLoadsItsBundledPage() throws Exception {
        Website750766 activity = launch();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Website750766_activity_title), toolbar.getTitle().toString());

        // The last URL the screen passed to loadUrl is its start page.
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        assertEquals(activity.getString(R.string.Website750766_webview_content), url);
        InputStream page = activity.getAssets().open(url.substring("file:///android_asset/".length()));
        // The "\\A" delimiter makes the scanner return the whole stream as one token, which is
        // searched for a tel link.
        assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("href=\"tel:"));
    }

    @Test
    public void linksGoToOtherAppsAndOneNoAppOpensShowsItsToast() {
        Website750766 activity = launch();
        WebView webView = activity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // true means the client handled the link itself. The dial intent drops the dashes:
        // "tel:+1-555-555-0123" becomes "tel:+15555550123".
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+1-555-555-0123")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15555550123", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:podcast@example.com")));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:podcast@example.com", mail.getDataString());

        // false leaves the https load to the WebView, in place, with no activity started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://example.com/")));

        // With checkActivities on, Robolectric's startActivity fails for an intent that no
        // activity resolves, so the market link has nowhere to go.
        shadowOf(app).checkActivities(true); // no app on this device opens store links
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=x")));
        // The client still reports the link as handled, but nothing was started; the toast is the
        // only result.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoadErrorShowsTheNoConnectionDialogAndRetryLoadsThePageAgain() {
        Website750766 activity = launch();
        WebView webView = activity.webView;
        ShadowWebView shadowWebView = shadowOf(webView);
        String page = shadowWebView.getLastLoadedUrl();
        WebViewClient client = shadowWebView.getWebViewClient();

        // onPageStarted comes first, as the WebView reports it before an error for the same page.
        client.onPageStarted(webView, page, null);
        client.onReceivedError(webView, request(page), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // After the error the view shows about:blank instead of a browser error page.
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button retries. Idling the main looper then runs anything the click posted
        // before the reload and the dismissal are checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowWebView.getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void refreshReloadsThePageAndBackStepsThroughTheHistoryBeforeClosing() {
        Website750766 activity = launch();
        WebView webView = activity.webView;
        ShadowWebView shadowWebView = shadowOf(webView);
        WebViewClient client = shadowWebView.getWebViewClient();
        // ShadowWebView's history starts empty, so the loaded page is pushed first; the link below
        // then has an entry to go back to.
        shadowWebView.pushEntryToHistory(shadowWebView.getLastLoadedUrl());

        // a link followed in place, as the WebView does it
        String link = "https://example.com/";
        shadowWebView.pushEntryToHistory(link);
        client.onPageStarted(webView, link, null);
        // While a page loads, refreshItem carries an action view; onPageFinished clears it.
        assertNotNull(MenuItemCompat.getActionView(activity.refreshItem)); // the progress runs
        client.onPageFinished(webView, link);
        assertNull(MenuItemCompat.getActionView(activity.refreshItem));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // Refresh reloads the current page, the followed link, not the start page.
        assertEquals(link, shadowWebView.getLastLoadedUrl());

        pressBack(activity);
        // The first Back calls goBack once, which leaves one history entry. With nothing left to
        // go back to, the second Back finishes the screen instead, so the count stays 1.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheScreenOnceThePageRendererIsGone() {
        Website750766 activity = launch();
        WebView webView = activity.webView;
        // The renderer is reported as crashed, after which a single Back closes the screen.
        shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(Website750766 activity) {
        // Both key down and key up are dispatched, because Activity tracks Back on key down and
        // acts on it on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void upOpensTheFirstScreenOfActivityClasses() {
        // The Up target is the first entry of activity_000_classes.
        String parent = app.getResources().getStringArray(R.array.activity_000_classes)[0];
        Website750766 activity = launch();
        // The Up arrow is shown because that parent class exists in the package.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // Up starts the parent component and leaves this screen open.
        assertEquals(new ComponentName(app, parent), shadowOf(activity).getNextStartedActivity().getComponent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutItsParentInTheAppTheScreenShowsNoUp() {
        String parent = app.getResources().getStringArray(R.array.activity_000_classes)[0];
        // Removing the parent from the package manager makes it unresolvable before launch.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, parent));
        Website750766 activity = launch();
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Without the parent, home starts nothing and does not finish the screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
