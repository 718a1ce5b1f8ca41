/*
 * Tests the web view screen, SampleWebViewActivity, under Robolectric. setUp sets
 * Global.WebViewURL and clears the Global flags that select its modes: exit, payment, location
 * picking and the picked project. start() builds it with or without the REFRESH extra, and
 * action() calls the JavaScript bridge registered as "Mobile" as the page would, then idles the
 * looper so posted work runs. Tests check the result intent, the Global fields written back, any
 * started intents and the last URL loaded.
 */
package com.zenvetia.worldcam.activity;

import static com.zenvetia.worldcam.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.TestServer;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.fileManage.activities.MaterialActivity;
import com.zenvetia.worldcam.retrofit.RestfulClient;
import com.zenvetia.worldcam.retrofit.model.NewProjectModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SampleWebViewActivityTest {
    /**
     * The exit actions copy this URL's projectid, p1, into Global.ProjectIdNow.
     */
    private static final String PAGE = "https://test.panoapp.example/editor/index.html?projectid=p1";

    @Rule
    public TestServer mServer = new TestServer();

    @Before
    public void setUp() {
        Global.WebViewURL = PAGE;
        Global.ShowExit = true;
        Global.Payment = false;
        Global.GetLocation = false;
        Global.ProjectIdNow = null;
        Global.nowId = null;
        Global.Latitude = Global.Longitude = -1;
    }

    private static SampleWebViewActivity start(Boolean refresh) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleWebViewActivity.class);
        // null leaves the extra out, so tests cover a missing REFRESH as well as true and false.
        if (refresh != null) intent.putExtra(IntentDef.WebView.REFRESH, refresh);
        return Robolectric.buildActivity(SampleWebViewActivity.class, intent).setup().get();
    }

    /** Calls the page's Mobile.action(n) on the registered bridge object. */
    private static void action(SampleWebViewActivity activity, int n) {
        WebView webView = activity.findViewById(R.id.webview);
        ((SampleWebViewActivity.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("Mobile")).action(n);
        // action may post its work to the main thread, so idling makes its effects visible to the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void exitActionsReturnRefreshAndRecordProject() {
        SampleWebViewActivity activity = start(true);
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        // Action 0 finishes with the REFRESH value the screen was started with and no delete
        // extra.
        action(activity, 0);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra(IntentDef.WebView.REFRESH, false));
        assertFalse(shadow.getResultIntent().hasExtra("delete"));
        assertEquals("p1", Global.ProjectIdNow);

        Global.ProjectIdNow = null;
        activity = start(false);
        // Action 12 finishes with delete set and REFRESH false, taken from start(false).
        action(activity, 12);
        Intent result = shadowOf(activity).getResultIntent();
        // A default of true proves the extra is present and false.
        assertFalse(result.getBooleanExtra(IntentDef.WebView.REFRESH, true));
        assertTrue(result.getBooleanExtra("delete", false));
        assertEquals("p1", Global.ProjectIdNow);
    }

    @Test
    public void shareActionOffersServerTokenLink() throws Exception {
        // The share request needs a signed-in token and a project on the server.
        String token = mServer.signIn(RuntimeEnvironment.getApplication(), "share@example.com");
        RestfulClient.GetProject().NewProject("en", token,
                new NewProjectModel("Tour", "", true, null, null, null, null)).execute();
        String projectId = mServer.server.projects("share@example.com").get(0).id;
        Global.WebViewURL = Global.baseUrl + "editor/index.html?projectid=" + projectId;
        SampleWebViewActivity activity = start(null);
        action(activity, 13);
        ShadowActivity shadow = shadowOf(activity);
        // The share link comes back asynchronously; waiting until an activity is started avoids
        // reading too early.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String prefix = Global.baseUrl + "pviewer?token=";
        assertTrue(text, text.startsWith(prefix));
        // The part after the prefix is a token the server maps back to the project.
        assertEquals(projectId, mServer.server.sharedProject(text.substring(prefix.length())));
    }

    @Test
    public void locationModeOkReadsPageAndCancelResets() {
        Global.GetLocation = true;
        // In location mode the page URL carries the latitude, longitude and address.
        Global.WebViewURL = "https://test.panoapp.example/map.html?lat=25.03&lng=121.56&address=X";
        SampleWebViewActivity activity = start(true);
        // Back in location mode reads lat, lng and address from the URL into the Globals and
        // clears GetLocation.
        activity.findViewById(R.id.back).performClick();
        assertEquals(25.03, Global.Latitude, 1e-9);
        assertEquals(121.56, Global.Longitude, 1e-9);
        assertEquals("X", Global.Address);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(IntentDef.WebView.REFRESH, false));
        assertFalse(Global.GetLocation);

        Global.GetLocation = true;
        activity = start(true);
        // Cancel resets both coordinates to -1 and finishes.
        activity.findViewById(R.id.bt_cancel).performClick();
        assertEquals(-1, Global.Latitude, 0);
        assertEquals(-1, Global.Longitude, 0);
        assertTrue(activity.isFinishing());

        // OK on a page with no point picked keeps the coordinates as they were.
        Global.GetLocation = true;
        // A URL with no query gives nothing to read.
        Global.WebViewURL = "https://test.panoapp.example/map.html";
        activity = start(true);
        activity.findViewById(R.id.back).performClick();
        assertEquals(-1, Global.Latitude, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void libraryPickerResultReloadsWithLookScene() {
        SampleWebViewActivity activity = start(null);
        // Action 4 opens the material picker with request code 5012 and preview mode 4.
        action(activity, 4);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5012, picker.requestCode);
        assertEquals(MaterialActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(4, picker.intent.getIntExtra("PREVIEW_MODE", -1));

        Bundle status = new Bundle();
        status.putInt("MATERIAL_RESULT_STATUS", 0);
        Global.nowId = "n1";
        // A result with status 0 reloads the page with Global.nowId appended as looksceneid and
        // then clears nowId.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtras(status));
        assertEquals(PAGE + "&looksceneid=n1", shadowOf(webView(activity)).getLastLoadedUrl());
        assertNull(Global.nowId);
        Global.nowId = "n2";
        // The second result appends n2 to the unchanged PAGE, so ids do not pile up across
        // reloads.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtras(status));
        assertEquals(PAGE + "&looksceneid=n2", shadowOf(webView(activity)).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paymentReturnRestartsProjectsElsePlainReturn() {
        Global.Payment = true;
        SampleWebViewActivity activity = start(true);
        // Reaching the payment return URL is what makes Back restart the projects screen.
        webView(activity).loadUrl("https://test.panoapp.example/pricing/return-payment?paymentId=1");
        activity.findViewById(R.id.back).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainPageActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK starts the projects screen in a fresh task, dropping the
        // screens below.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertTrue(activity.isFinishing());
        assertFalse(Global.Payment);

        Global.Payment = true;
        activity = start(true);
        // Without the return URL, Back just finishes with RESULT_OK.
        activity.findViewById(R.id.back).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // No REFRESH extra in the result, even though the screen was started with REFRESH true.
        assertFalse(shadowOf(activity).getResultIntent().hasExtra(IntentDef.WebView.REFRESH));
    }
}
