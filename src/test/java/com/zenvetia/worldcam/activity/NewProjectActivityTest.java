/*
 * Tests creating a project in NewProjectActivity under Robolectric against the TestServer rule,
 * plus the expired-account prompt on the projects screen, NetworkUtil's error messages and the map
 * page round trip. setUp clears the Global statics these screens share and signs in, keeping the
 * token to build expected URLs. Tests fill the form fields, press Complete or Back, then check
 * both the server's project list and the activity's result intent and Global.WebViewURL. The map
 * test passes coordinates through Global.Latitude and Global.Longitude and the chosen address back
 * through Global.Address.
 */
package com.zenvetia.worldcam.activity;

import static com.zenvetia.worldcam.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvetia.servicestub.ServiceStub;
import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.TestServer;
import com.zenvetia.worldcam.def.IntentDef;
import com.zenvetia.worldcam.manager.SharedPreferencesManager;
import com.zenvetia.worldcam.util.NetworkUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NewProjectActivityTest {
    private static final String ACCOUNT = "ann@example.com";
    @Rule
    public TestServer mServer = new TestServer();
    private String mToken;

    @Before
    public void setUp() throws Exception {
        // -1 for both coordinates means no location picked, the same value the map page's cancel
        // leaves.
        Global.Latitude = -1;
        Global.Longitude = -1;
        Global.Address = null;
        Global.WebViewURL = null;
        Global.SearchName = null;
        Global.Payment = false;
        // Kept to build the expected editor URL after creation.
        mToken = mServer.signIn(RuntimeEnvironment.getApplication(), ACCOUNT);
        new SharedPreferencesManager(RuntimeEnvironment.getApplication()).SetTip(true);
    }

    @Test
    public void createsProjectAndOpensEditor() throws Exception {
        final NewProjectActivity activity = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_title)).setText("Harbour");
        ((EditText) activity.findViewById(R.id.et_describe)).setText("Night walk");
        // Turning the switch on is what makes the server store status "1".
        activity.findViewById(R.id.sw_is_commit).performClick();
        activity.findViewById(R.id.frameLayout_Complete).performClick();
        // Creation runs off the main thread; the activity finishes only after the server has
        // answered.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });

        List<ServiceStub.Project> projects = mServer.server.projects(ACCOUNT);
        assertEquals(1, projects.size());
        ServiceStub.Project project = projects.get(0);
        assertEquals("Harbour", project.name);
        assertEquals("Night walk", project.description);
        assertEquals("1", project.status);
        // No location was picked, so no address is sent.
        assertNull(project.address);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra(IntentDef.NewProject.ADD_PROJECT, false));
        // The expected URL joins the id the server assigned with the stored token minus its first
        // seven characters and the language "en".
        assertEquals(Global.baseUrl + "editor/panoeditormobile.html?projectid=" + project.id
                + "&jwt_token=" + mToken.substring(7) + "&lang=en", Global.WebViewURL);
    }

    @Test
    public void emptyTitleIsRefusedAndSendsNothing() throws Exception {
        NewProjectActivity activity = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_describe)).setText("Night walk");
        activity.findViewById(R.id.frameLayout_Complete).performClick();
        // Runs the posted work so the toast is shown before it is read.
        idle();

        assertEquals(activity.getString(R.string.Com_title_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        // The progress bar stays hidden because no request was started.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar4).getVisibility());
        // Waits and idles again so any request sent off the main thread would have reached the
        // server before the empty check.
        Thread.sleep(200);
        idle();
        assertTrue(mServer.server.projects(ACCOUNT).isEmpty());
    }

    @Test
    public void backAsksToDiscardOnlyWhenSomethingIsTyped() {
        NewProjectActivity empty = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        // With both fields empty, Back closes at once with no dialog.
        empty.findViewById(R.id.back).performClick();
        assertTrue(empty.isFinishing());
        // The default of true makes this fail if the extra is missing, so it proves ADD_PROJECT is
        // present and false.
        assertFalse(shadowOf(empty).getResultIntent().getBooleanExtra(IntentDef.NewProject.ADD_PROJECT, true));

        NewProjectActivity activity = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_title)).setText("Harbour");
        // The back key with text: the dialog, and its cancel keeps the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Com_discard_project),
                ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
        // The second button cancels the discard and keeps the form open.
        dialog.findViewById(R.id.bt_dialog_second).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // The back button with text: the dialog, and its OK closes with ADD_PROJECT false.
        activity.findViewById(R.id.back).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The first button confirms the discard and finishes the screen.
        dialog.findViewById(R.id.bt_dialog_first).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra(IntentDef.NewProject.ADD_PROJECT, true));
        assertTrue(mServer.server.projects(ACCOUNT).isEmpty());
    }

    @Test
    public void expiredAccountGetsSubscribePromptInsteadOfNewProject() throws Exception {
        String account = "old@example.com";
        mServer.register(account);
        // An expiry one second in the past makes the account expired before the sign-in.
        mServer.server.account(account).expiry = System.currentTimeMillis() - 1000;
        mServer.signIn(RuntimeEnvironment.getApplication(), account);
        final MainPageActivity activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        // The token refresh itself prompts once (tip already seen), then the list loads.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.iv_new_project).getVisibility() == View.VISIBLE;
            }
        });
        // Dismisses the prompt shown by the token refresh, so the next dialog read is the one from
        // the button.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_second).performClick();

        activity.findViewById(R.id.FloatingActionButton_CreateProject).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Com_account_expired),
                ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
        // No new-project screen is started while the account is expired.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Subscribe opens the pricing page as the account screen does.
        dialog.findViewById(R.id.bt_dialog_first).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SampleWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        // Opened for result with IntentDef.PAYPAL, the same code the account screen uses.
        assertEquals(IntentDef.PAYPAL, started.requestCode);
        assertTrue(Global.Payment);
        String token = new SharedPreferencesManager(activity).GetToken();
        assertEquals(Global.baseUrl + "en/MobilePricing?jwt_token=" + token.substring(7), Global.WebViewURL);
    }

    @Test
    public void checkNetworkErrorMapsEachCode() {
        NewProjectActivity activity = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        // Each pair is a status code and its expected message; 503 has no message of its own and
        // gets the unknown-error text.
        int[][] cases = {{400, R.string.Com_error_400}, {401, R.string.Com_error_401}, {404, R.string.Com_error_404},
                {406, R.string.Com_error_406}, {500, R.string.Com_error_500}, {503, R.string.Com_error_unknown}};
        for (int[] c : cases) {
            // With false the message is only returned; the null toast check below confirms none
            // was shown.
            assertEquals(activity.getString(c[1]), NetworkUtil.checkNetworkError(activity, c[0], false));
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        // With true the same message is also shown as a toast.
        NetworkUtil.checkNetworkError(activity, 406, true);
        assertEquals(activity.getString(R.string.Com_error_406), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapPageReturnFillsAddress() {
        NewProjectActivity activity = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        idle();
        // Play services is absent on this host: onConnectionFailed hides the location controls.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.et_address).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bt_google_map).getVisibility());

        // With a location already picked, the field's click opens the map page at it (request 15).
        Global.Latitude = 25.03;
        Global.Longitude = 121.56;
        activity.findViewById(R.id.et_address).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SampleWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(IntentDef.GOOGLE_MAP, started.requestCode);
        assertTrue(Global.GetLocation);
        // The coordinates appear in the URL exactly as set.
        assertEquals(Global.baseUrl + "editor/editgooglemap.html?lang=en&lat=25.03&lng=121.56", Global.WebViewURL);

        Global.Address = "2 Pier Road";
        // On the result, the activity copies Global.Address into the address field.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals("2 Pier Road", ((TextView) activity.findViewById(R.id.et_address)).getText().toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
